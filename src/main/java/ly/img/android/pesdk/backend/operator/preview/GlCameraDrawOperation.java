/*
 * Draws a source texture into a quad that covers the whole viewport, drawing it as a four-vertex
 * triangle strip. glSetup builds the shape and shader program and must run before doOperation.
 * When offsets is true the drawing is recorded into the given frame buffer, which is returned.
 * Otherwise it goes to whatever target is currently bound, and the result is null.
 */
package ly.img.android.pesdk.backend.operator.preview;

import android.graphics.Matrix;
import android.opengl.GLES20;

import ly.img.android.opengl.canvas.GlShape;
import ly.img.android.opengl.programs.GlProgramShapeDraw;
import ly.img.android.opengl.textures.GlFrameBufferTexture;
import ly.img.android.opengl.textures.GlTexture;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

public class GlCameraDrawOperation extends GlScreenOperation {
    private GlProgramShapeDraw shapeDrawProgram;
    private Matrix matrix;
    private float[] shape = new float[8];
    /**
     * Interleaved per vertex as x, y, u, v, four floats each; v runs downward, so position (-1, 1)
     * gets texture (0, 0) and (-1, -1) gets (0, 1).
     */
    private float[] coordinates = new float[]{
            -1.f, 1.f, 0.f, 0.f, //
            -1.f, -1.f, 0.f, 1.f, //
            1.f, 1.f, 1.f, 0.f, //
            1.f, -1.f, 1.f, 1.f, //
    };
    private GlShape cameraShape;

    @Override
    protected void glSetup() {
        cameraShape = new GlShape(coordinates, false);
        shapeDrawProgram = new GlProgramShapeDraw();

    }

    @Override
    public GlTexture doOperation(GlTexture sourceTexture, boolean offsets,
                                 GlFrameBufferTexture outputBufferTexture) {
        // Without offsets nothing is recorded here and the caller's current render target receives
        // the draw.
        if (offsets) {
            outputBufferTexture.startRecord();
        }

        // Switches the program between external and regular texture sampling to match the source.
        shapeDrawProgram.setProgramConfig(sourceTexture.isExternalTexture());

        // The corners are reset on every call, so the vertex data always ends up as the full -1..1
        // square.
        shape[0] = -1.f;
        shape[1] = 1.f;
        shape[2] = -1.f;
        shape[3] = -1.f;
        shape[4] = 1.f;
        shape[5] = 1.f;
        shape[6] = 1.f;
        shape[7] = -1.f;

        // Only the position slots (indices 0, 1, 4, 5, 8, 9, 12, 13) are overwritten; the texture
        // slots keep their initial values.
        coordinates[0] = shape[0];
        coordinates[1] = shape[1];
        coordinates[4] = shape[2];
        coordinates[5] = shape[3];
        coordinates[8] = shape[4];
        coordinates[9] = shape[5];
        coordinates[12] = shape[6];
        coordinates[13] = shape[7];
        cameraShape.updateVerticesData(coordinates);

        cameraShape.enable(shapeDrawProgram);
        shapeDrawProgram.setUniformImage(sourceTexture);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        cameraShape.disable();

        if (offsets) {
            outputBufferTexture.stopRecord();
            return outputBufferTexture;
        }

        return null;
    }

    @Override
    public void bindStateHandler(StateHandler stateHandler) {

    }

}
