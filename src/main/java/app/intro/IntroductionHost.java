package app.intro;

/**
 * The screen that shows the introduction pages and starts the cloud sign-in or sign-up from them.
 */
public interface IntroductionHost {
    void startInkSpace(boolean signUp);
}
