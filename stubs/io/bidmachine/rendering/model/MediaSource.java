// Stand-in for the BidMachine SDK type of this name (marker: nothing calls its members).
package io.bidmachine.rendering.model;

public class MediaSource {}
