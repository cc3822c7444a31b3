/*
 * Takes the raw camera texture and renders it upright: rotated by the camera's angle correction,
 * mirrored when the preview is flipped, and fitted center-inside into a stage-sized frame buffer.
 * The same corrected image is also drawn into a small square texture and handed to
 * RoxLoadOperation as its preview. Vertex and texture data are rebuilt only when the preview
 * aspect, rotation or flip changes, and the last values are held in the old* fields. glSetup must
 * run first because it creates the shapes, the program and both frame buffers.
 */
package ly.img.android.pesdk.backend.operator.preview;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.opengl.GLES20;

import ly.img.android.IMGLY;
import ly.img.android.acs.Camera;
import ly.img.android.acs.opengl.textures.GlCameraTexture;
import ly.img.android.opengl.canvas.GlShape;
import ly.img.android.opengl.programs.GlProgramShapeDraw;
import ly.img.android.opengl.textures.GlFrameBufferTexture;
import ly.img.android.opengl.textures.GlTexture;
import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.chunk.RectRecycler;
import ly.img.android.pesdk.backend.model.chunk.RelativeRectFast;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.operator.rox.RoxLoadOperation;

/**
 * The {@link GlCameraInputCorrectionOperation} Corrects the input image texture
 * of the camera.
 */
public class GlCameraInputCorrectionOperation extends GlOperation {

    private GlProgramShapeDraw shapeDrawProgram;
    private GlShape cameraShape;
    private Camera camera;
    private GlShape previewShape;

    /**
     * Positions in the order left/bottom, left/top, right/bottom, right/top, matching the
     * triangle-strip draw; the values are rewritten once a preview size is known.
     */
    private float[] shapeCoords = new float[]{
            -1.f, 1.f, -1.f, -1.f, 1.f, 1.f, 1.f, -1.f,
    };

    private float[] textureCoords = new float[]{
            0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f,
    };

    private final static float[] DEFAULT_TEXTURE_COORDINATES = new float[]{
            0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f,
    };
    /**
     * Reused on each recalculation; it is reset before use, so no earlier rotation carries over.
     */
    private Matrix correctionMatrix = new Matrix();
    /**
     * Last applied camera parameters, compared on each frame to skip the rebuild when nothing
     * changed.
     */
    private int oldRotation = -1;
    private float oldAspect = -1;
    private boolean oldFlip = false;
    /**
     * Sized to the stage at setup time, so a later stage size change is not picked up until
     * glSetup runs again.
     */
    private GlFrameBufferTexture frameBufferTexture;
    private GlFrameBufferTexture previewTexture;

    @Override
    protected void glSetup() {
        camera = Camera.getInstance();
        cameraShape = new GlShape(GlShape.FILL_VIEWPORT_VERTICES_DATA, false);
        shapeDrawProgram = new GlProgramShapeDraw();

        previewShape = new GlShape(GlShape.FILL_VIEWPORT_VERTICES_DATA, false);
        frameBufferTexture = new GlFrameBufferTexture(stageWidth, stageHeight);
        frameBufferTexture.setBehave(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);

        // Side length is 72 density-independent pixels, for example 72 * 2.75 = 198 px on a 2.75
        // density screen.
        float scale = IMGLY.getAppResource().getDisplayMetrics().density;
        int tS = Math.round(72 * scale);
        previewTexture = new GlFrameBufferTexture(tS, tS);
        // The preview texture gets the same linear filtering and edge clamping as the main frame
        // buffer.
        previewTexture.setBehave(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
        oldAspect = -1; // The new shapes are turned at the next frame.
    }

    @Override
    public GlTexture doOperation(GlTexture cameraTexture) {
        frameBufferTexture.startRecord();
        // A GlCameraTexture needs the program's dynamic input mode before sampling.
        if (cameraTexture instanceof GlCameraTexture) {
            shapeDrawProgram.setUseDynamicInput(true);
        }

        Camera.Size previewSize = camera.getPreviewSize();
        int cameraAngle = camera.getCameraAngleCorrection();
        // Without a preview size the aspect is -1 and the rebuild below is skipped, so the
        // previous vertex data is drawn.
        float cameraAspect = previewSize != null ? (float) previewSize.width / previewSize.height : -1f;
        boolean cameraIsFlipped = camera.isPreviewFlipped();

        // Only recalculate the coordinates when the camera parameters changed
        if ((oldAspect != cameraAspect || oldRotation != cameraAngle || oldFlip != cameraIsFlipped)
                && previewSize != null) {
            oldFlip = cameraIsFlipped;
            oldAspect = cameraAspect;
            oldRotation = cameraAngle;


            // The coordinates start from the defaults each time so repeated changes do not stack.
            // Example with angle 90 and no flip: corner (0, 0) rotates about the center to (1, 0),
            // then the y mirror turns it into (1, 1).
            System.arraycopy(DEFAULT_TEXTURE_COORDINATES, 0, textureCoords, 0, DEFAULT_TEXTURE_COORDINATES.length);
            correctionMatrix.reset();
            correctionMatrix.postRotate(cameraAngle, 0.5f, 0.5f);
            correctionMatrix.postScale(cameraIsFlipped ? -1 : 1, -1, 0.5f, 0.5f);
            correctionMatrix.mapPoints(textureCoords);

            // For example, a 1920x1080 preview at 90 degrees is fitted as 1080x1920 inside the
            // stage.
            RelativeRectFast cameraScaledRect = RelativeRectFast.getRelativeRectCenterInside(
                    // The sides swap only for a quarter turn.
                    cameraAngle % 180 != 0 ? previewSize.height : previewSize.width, cameraAngle % 180 != 0 ? previewSize.width : previewSize.height,
                    stageWidth, stageHeight
            );

            // The rect is only needed to build the MultiRect, so it goes back to the recycler
            // right after.
            Rect rect = RectRecycler.obtain(-1, -1, 1, 1);
            MultiRect multiRect = cameraScaledRect.obtainMultiRect(rect);
            RectRecycler.recycle(rect);

            // All four edges are read before multiRect is recycled below.
            shapeCoords[0] = multiRect.getLeft();
            shapeCoords[1] = multiRect.getBottom();

            shapeCoords[2] = multiRect.getLeft();
            shapeCoords[3] = multiRect.getTop();

            shapeCoords[4] = multiRect.getRight();
            shapeCoords[5] = multiRect.getBottom();

            shapeCoords[6] = multiRect.getRight();
            shapeCoords[7] = multiRect.getTop();

            multiRect.recycle();

            cameraShape.updateVerticesData(shapeCoords, textureCoords);
            // The preview shape keeps the full-stage positions and only shares the corrected
            // texture coordinates, so the small texture is filled without the center-inside fit.
            previewShape.updateVerticesData(GlShape.FILL_STAGE_VERTICES_CORDS, textureCoords);
        }

        cameraShape.enable(shapeDrawProgram);
        shapeDrawProgram.setUniformImage(cameraTexture);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        cameraShape.disable();

        frameBufferTexture.stopRecord();

        // Second draw of the same camera texture, this time into the small preview buffer.
        previewTexture.startRecord();
        previewShape.enable(shapeDrawProgram);
        shapeDrawProgram.setUniformImage(cameraTexture);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        previewShape.disable();
        previewTexture.stopRecord();

        // Hands the preview buffer to RoxLoadOperation after it has been drawn this frame.
        RoxLoadOperation.Companion.setPreviewTexture(previewTexture);

        return frameBufferTexture;
    }

    @Override
    public void bindStateHandler(StateHandler stateHandler) {

    }
}
