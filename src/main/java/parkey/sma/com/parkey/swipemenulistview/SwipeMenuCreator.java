/*
 * Callback interface whose implementations populate the SwipeMenu handed to create.
 */
package parkey.sma.com.parkey.swipemenulistview;

public interface SwipeMenuCreator {

	void create(SwipeMenu menu);

}
