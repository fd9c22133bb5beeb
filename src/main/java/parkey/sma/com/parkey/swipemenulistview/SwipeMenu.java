package parkey.sma.com.parkey.swipemenulistview;

/**
 * The menu a SwipeMenuCreator fills for a list row. Nothing in the app builds one.
 */
public class SwipeMenu {
}
