/*
 * Loads the bundled icon PNGs, one per size in SIZES, and decodes each to RGBA with stb_image. All
 * of them go to GLFW in a single glfwSetWindowIcon call. Any failure is logged and leaves the
 * window icon unchanged. The decoded buffers are freed in finally whether or not the call
 * succeeded.
 */
package space.zallera.realitymini.branding;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWImage;
import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;

import space.zallera.realitymini.RealityMini;

/**
 * Sets the game window icon from the per-resolution PNGs under
 * {@code assets/realitymini/icons}. Skipped under the launcher agent and
 * when {@code Minecraft.f_91002_} (the macOS flag) is set.
 */
public final class WindowIcon {
	/**
	 * Each size needs a matching icon_NxN.png resource; one missing resource cancels the whole
	 * icon.
	 */
	private static final int[] SIZES = {16, 32, 48, 128, 256};

	private WindowIcon() {}

	public static void apply(long window) {
		List<ByteBuffer> pixels = new ArrayList<>();
		try (MemoryStack stack = MemoryStack.stackPush()) {
			// This return still runs finally, where pixels is empty.
			if (RealityBranding.launcherAgentActive() || Minecraft.f_91002_) return;

			// Allocated on the MemoryStack and released when the try block closes.
			GLFWImage.Buffer images = GLFWImage.malloc(SIZES.length, stack);
			IntBuffer w = stack.mallocInt(1);
			IntBuffer h = stack.mallocInt(1);
			IntBuffer channels = stack.mallocInt(1);

			for (int i = 0; i < SIZES.length; i++) {
				ByteBuffer png = read("/assets/realitymini/icons/icon_" + SIZES[i] + "x" + SIZES[i] + ".png");
				// Asking for 4 channels forces RGBA output, the format GLFWImage expects, whatever
				// the PNG stores.
				ByteBuffer rgba = STBImage.stbi_load_from_memory(png, w, h, channels, 4);
				if (rgba == null) throw new IllegalStateException(STBImage.stbi_failure_reason());
				pixels.add(rgba);
				images.position(i).width(w.get(0)).height(h.get(0)).pixels(rgba);
			}
			// The loop left the buffer at the last image; GLFW reads from the current position.
			images.position(0);

			GLFW.glfwSetWindowIcon(window, images);
		} catch (Throwable e) {
			RealityMini.LOGGER.warn("Could not set the Reality window icon: {}", e.toString());
		} finally {
			pixels.forEach(STBImage::stbi_image_free);
		}
	}

	private static ByteBuffer read(String path) throws Exception {
		try (InputStream in = WindowIcon.class.getResourceAsStream(path)) {
			if (in == null) throw new IllegalStateException("missing " + path);
			byte[] bytes = in.readAllBytes();
			// A direct buffer, since stb_image reads native memory; flip() sets the limit to the
			// byte count for reading.
			ByteBuffer buffer = BufferUtils.createByteBuffer(bytes.length);
			buffer.put(bytes).flip();
			return buffer;
		}
	}
}
