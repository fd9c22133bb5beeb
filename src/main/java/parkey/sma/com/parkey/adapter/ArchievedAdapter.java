/*
 * Declares an empty public adapter class with no fields or methods of its own.
 */
package parkey.sma.com.parkey.adapter;

public class ArchievedAdapter {

}
