/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package ly.img.android.pesdk.ui.panels;

public class SyntheticHelper {}
