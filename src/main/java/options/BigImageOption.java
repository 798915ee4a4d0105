package options;

/** APM option group (no settings of its own here). */
public class BigImageOption {
}
