package ly.img.android.pesdk.ui.layer;

/** A bounding box with an extra handle in the middle of its right edge to adjust the width. */
public class AdjustableBoundingBoxUIElement extends BoundingBoxUIElement {

    public static final int ELEMENT_ADJUST = 10;

    private final EdgeUIElement adjustElement = new EdgeUIElement(ELEMENT_ADJUST);

    public AdjustableBoundingBoxUIElement() {
        super();
        elements.add(adjustElement);
    }

    @Override
    protected void updateElements() {
        super.updateElements();
        placeElement(adjustElement, getWidth() / 2f, 0f);
    }
}
