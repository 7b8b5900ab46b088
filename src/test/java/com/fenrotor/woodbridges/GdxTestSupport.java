/*
 * Gives the tests a headless libGDX: start creates the application once and on every call installs
 * a fresh mocked GL and graphics, then empties the preference files. drag and tap turn world
 * points into the screen events that Stage and Menu expect, and keep touchUp's result in last.
 * field reads private fields by reflection so that tests can inspect internal state.
 */
package com.fenrotor.woodbridges;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.I18NBundle;

import java.lang.reflect.Field;
import java.nio.IntBuffer;

/**
 * Headless libGDX for the tests: a mocked GL whose shaders compile, an 800x480 screen, and
 * preferences in a folder of their own that reset() empties.
 */
class GdxTestSupport
{
	static final int WIDTH = 800, HEIGHT = 480;
	static final String PREFS = ".prefs/woodbridges-test/";

	static synchronized void start()
	{
		// Gdx.app is static and shared by all tests, so the application is made only once; the spy
		// lets tests stub or check its calls.
		if (Gdx.app == null)
		{
			HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
			config.preferencesDirectory = PREFS;
			config.updatesPerSecond = -1;
			Gdx.app = spy(new HeadlessApplication(new ApplicationAdapter() {}, config));
		}
		// The GL mock is replaced on every start, so stubbing and call counts from an earlier test
		// do not carry over.
		GL20 gl = mock(GL20.class);
		when(gl.glCreateShader(anyInt())).thenReturn(1);
		when(gl.glCreateProgram()).thenReturn(1);
		when(gl.glGenTexture()).thenReturn(1);		// a texture with a handle is counted until disposed
		// Writes 1 into slot 0 of the status buffer, so ShaderProgram reads compile and link as
		// successful.
		doAnswer(i -> ((IntBuffer)i.getArgument(2)).put(0, 1)).when(gl).glGetShaderiv(anyInt(), eq(GL20.GL_COMPILE_STATUS), any(IntBuffer.class));
		doAnswer(i -> ((IntBuffer)i.getArgument(2)).put(0, 1)).when(gl).glGetProgramiv(anyInt(), eq(GL20.GL_LINK_STATUS), any(IntBuffer.class));
		Gdx.gl = Gdx.gl20 = gl;
		// Not pedantic, so uniforms that the mock never reports do not throw.
		ShaderProgram.pedantic = false;
		Graphics graphics = mock(Graphics.class);
		when(graphics.getWidth()).thenReturn(WIDTH);
		when(graphics.getHeight()).thenReturn(HEIGHT);
		// A fixed frame time of 1/60 s makes time-driven screens step the same way each run.
		when(graphics.getDeltaTime()).thenReturn(1.0f / 60.0f);
		Gdx.graphics = graphics;
		reset();
	}

	// empties every preference file the game writes
	static void reset()
	{
		Gdx.app.getPreferences("edba.woodbridges.common").clear();
		Gdx.app.getPreferences("edba.woodbridges.common").flush();
		// Stages 1 to 41 with three name prefixes each: 123 files, plus the common one.
		for (int i = 1; i <= 41; i++)
			for (String name : new String[] { "edba.woodbridges.stage.", "local.", "global." })
			{
				Gdx.app.getPreferences(name + i).clear();
				Gdx.app.getPreferences(name + i).flush();
			}
	}

	static I18NBundle lang()
	{
		return I18NBundle.createBundle(Gdx.files.internal("data/i18n/strings"));
	}

	static Scores scores()
	{
		return new Scores(6, 60000, "local", "global");
	}

	// a tap or drag from one world point to another, as the screen reports it
	static void drag(Object screen, OrthographicCamera cam, float x1, float y1, float x2, float y2)
	{
		// Brought up to date so that project uses the camera's current position and zoom.
		cam.update();
		Vector3 a = cam.project(new Vector3(x1, y1, 0));
		Vector3 b = cam.project(new Vector3(x2, y2, 0));
		if (screen instanceof Stage)
		{
			Stage s = (Stage)screen;
			// project gives y upward from the bottom, while touch events count down from the top;
			// a point projected to y 100 becomes screen y 380. The int casts truncate to whole
			// pixels.
			s.touchDown((int)a.x, HEIGHT - (int)a.y, 0, 0);
			s.touchDragged((int)b.x, HEIGHT - (int)b.y, 0);
			// touchUp's return value is kept for tap and for tests that read last.
			last = s.touchUp((int)b.x, HEIGHT - (int)b.y, 0, 0);
		}
		else
		{
			Menu m = (Menu)screen;
			m.touchDown((int)a.x, HEIGHT - (int)a.y, 0, 0);
			m.touchDragged((int)b.x, HEIGHT - (int)b.y, 0);
			last = m.touchUp((int)b.x, HEIGHT - (int)b.y, 0, 0);
		}
	}

	static int tap(Object screen, OrthographicCamera cam, float x, float y)
	{
		// A tap is a drag whose two ends are the same point.
		drag(screen, cam, x, y, x, y);
		return last;
	}

	static int last;

	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name)
	{
		try
		{
			// getDeclaredField finds only fields declared in the object's own class, not inherited
			// ones; the unchecked cast fails at the caller if T is wrong.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T)f.get(o);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
