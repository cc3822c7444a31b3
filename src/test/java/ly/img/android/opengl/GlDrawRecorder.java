/*
 * Records each glDrawArrays call made through Robolectric's GLES20 shadow, along with the GL state
 * it ran under. glBindFramebuffer and glViewport keep the latest frame buffer handle and viewport
 * in static fields. glVertexAttribPointer keeps the x, y pairs of the position and texture
 * coordinate attributes. glDrawArrays then copies all of these, plus the class of the current
 * GlProgram, into a Draw added to the shared draws list. All of this state is static and lasts
 * across tests, so a test clears draws before the calls it checks, and the attributes must be set
 * before the draw that should see them.
 */
package ly.img.android.opengl;

import android.opengl.GLES20;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import ly.img.android.opengl.canvas.GlProgram;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/** Robolectric's GLES20 shadow that also records each draw: its program, frame buffer, viewport and the x, y of its vertices' positions and texture coordinates. */
@Implements(GLES20.class)
public class GlDrawRecorder extends ShadowGLES20 {

  /** One glDrawArrays call. */
  public static final class Draw {
    public final Class<?> program;
    public final int framebuffer;
    public final int[] viewport;
    public final float[] positions;
    public final float[] texCoords;

    Draw(Class<?> program, int framebuffer, int[] viewport, float[] positions, float[] texCoords) {
      this.program = program;
      this.framebuffer = framebuffer;
      this.viewport = viewport;
      this.positions = positions;
      this.texCoords = texCoords;
    }
  }

  /**
   * Wrapped as a synchronized list, so a single add or read from different threads does not race.
   */
  public static final List<Draw> draws = Collections.synchronizedList(new ArrayList<>());
  private static int framebuffer;
  private static final int[] viewport = new int[4];
  /**
   * glDrawArrays reads index 0 as the positions and index 1 as the texture coordinates; each is
   * empty until its glVertexAttribPointer call.
   */
  private static final float[][] attributes = {new float[0], new float[0]};

  @Implementation
  protected static void glBindFramebuffer(int target, int handle) {
    framebuffer = handle;
  }

  @Implementation
  protected static void glViewport(int x, int y, int width, int height) {
    viewport[0] = x; viewport[1] = y; viewport[2] = width; viewport[3] = height;
  }

  @Implementation
  protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, Buffer ptr) {
    if (index > GlProgram.ATTRIBUTE_TEXTURE_COORDINATE) return;
    FloatBuffer data = ((FloatBuffer) ptr).duplicate();
    // Stride is in bytes and a float takes 4, so step is the gap in floats from one vertex to the
    // next; a stride of 16 gives a step of 4.
    int step = stride / 4;
    // Counts the vertices whose size floats fit in what remains, then doubles the count for x, y:
    // 16 floats at step 4 and size 2 give (16 + 4 - 2) / 4 = 4 vertices, so 8 values.
    float[] xy = new float[(data.remaining() + step - size) / step * 2];
    for (int i = 0; i < xy.length / 2; i++) {
      // Only the first two components of each vertex are kept, read at absolute indexes from the
      // duplicate so the caller's buffer position is left alone.
      xy[i * 2] = data.get(data.position() + i * step);
      xy[i * 2 + 1] = data.get(data.position() + i * step + 1);
    }
    attributes[index] = xy;
  }

  @Implementation
  protected static void glDrawArrays(int mode, int first, int count) {
    GlProgram program = GlProgram.getCurrentProgram();
    // The viewport is cloned because glViewport overwrites that same array in place, which would
    // otherwise change draws already recorded.
    draws.add(new Draw(program == null ? null : program.getClass(), framebuffer, viewport.clone(), attributes[0].clone(), attributes[1].clone()));
  }
}
