/*
 * Reply shape with four nested levels: response, Data, AnnouncementInfoDTO and AnnouncementImgDTO.
 * There are only getters and no constructors, so whatever deserializes the reply fills the fields,
 * and any level can be null when the reply lacks it.
 */
package com.common.common.announcement.net;

/** The announcement server's reply: code "0000" and, when there is one, the announcement. */
public class AnnouncementGetInfoResponse {
    private String code;
    /**
     * Null when the reply has no data block, so callers check it before going deeper.
     */
    private Data data;

    public String getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private AnnouncementInfoDTO announcementInfoDTO;

        public AnnouncementInfoDTO getAnnouncementInfoDTO() {
            return announcementInfoDTO;
        }
    }

    /** Frequency type: 1 always, 2 once per id, 3 once a day. Announcement type: 1 text, 2 image. */
    public static class AnnouncementInfoDTO {
        /**
         * This id is the key for once-per-id frequency and for the per-id show times kept in
         * AnnouncementCacheBean.
         */
        private int id;
        private int announcementFrequencyType;
        private int announcementType;
        private String title;
        private String content;
        /**
         * Holds the picture variants; may be null for text announcements.
         */
        private AnnouncementImgDTO announcementImgDTO;

        public int getId() {
            return id;
        }

        public int getAnnouncementFrequencyType() {
            return announcementFrequencyType;
        }

        public int getAnnouncementType() {
            return announcementType;
        }

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public AnnouncementImgDTO getAnnouncementImgDTO() {
            return announcementImgDTO;
        }
    }

    /**
     * Two pictures for the same announcement, one for each screen orientation.
     */
    public static class AnnouncementImgDTO {
        private String verticalScreenPicture;
        private String horizontalScreenPicture;

        public String getVerticalScreenPicture() {
            return verticalScreenPicture;
        }

        public String getHorizontalScreenPicture() {
            return horizontalScreenPicture;
        }
    }
}
