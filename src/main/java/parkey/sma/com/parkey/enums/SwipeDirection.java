package parkey.sma.com.parkey.enums;

/**
 * Direction of the Swipe Action
 */
public enum SwipeDirection {
    UP, /// Up Swipe
    DOWN,   /// Down Swipe
    LEFT,   /// Left Swipe
    RIGHT /// Right Swipe
}
