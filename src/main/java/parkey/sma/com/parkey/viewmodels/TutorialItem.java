package parkey.sma.com.parkey.viewmodels;

/**
 * One tutorial page: the GIF asset it shows, its html page name and the delay between frames.
 */
public class TutorialItem {
    /** Asset file name of the page's animated GIF, e.g. "parkeytutorial_1.gif". */
    public String imageName;
    /** Name of the page's html text. */
    public String htmlPage;
    /** Milliseconds per frame, used in place of the GIF's own delays. */
    public int frameDelay;
}
