package com.fenrotor.woodbridges;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.DefaultLwjgl3Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window;

import javax.swing.JOptionPane;

/**
 * Desktop start: the free edition with Google store links in an 800x480 window. Toasts and alert
 * boxes go to the log; the text input that LWJGL3 lacks is a Swing dialog.
 */
public class DesktopLauncher implements ActionResolver
{
	public static void main(String[] args)
	{
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("Wood Bridges");
		config.setWindowedMode(800, 480);
		config.setResizable(false);
		config.setForegroundFPS(60);

		new Lwjgl3Application(new WoodBridges(new DesktopLauncher(), true, true), config)
		{
			@Override
			public Lwjgl3Input createInput(Lwjgl3Window window)
			{
				return new DefaultLwjgl3Input(window)
				{
					@Override
					public void getTextInput(final TextInputListener listener, final String title, final String text, final String hint,
							OnscreenKeyboardType type)
					{
						new Thread(() -> {
							final String input = (String)JOptionPane.showInputDialog(null, title, "Wood Bridges",
									JOptionPane.QUESTION_MESSAGE, null, null, text);
							Gdx.app.postRunnable(() -> {
								if (input != null)
									listener.input(input);
								else
									listener.canceled();
							});
						}).start();
					}
				};
			}
		};
		// the loop has ended; the stage's message timers would keep the JVM alive
		System.exit(0);
	}

	@Override
	public void showShortToast(final CharSequence text)
	{
		Gdx.app.log("TOAST", text.toString());
	}

	@Override
	public void showLongToast(final CharSequence text)
	{
		Gdx.app.log("TOAST", text.toString());
	}

	@Override
	public void showToast(final CharSequence text, final int duration)
	{
		Gdx.app.log("TOAST", text.toString());
	}

	@Override
	public void showAlertBox(final String alertBoxTitle, final String alertBoxMessage, final String alertBoxButtonText)
	{
		Gdx.app.log("ALERT", alertBoxTitle + ": " + alertBoxMessage);
	}

	@Override
	public void openUri(final String uriString)
	{
		Gdx.app.log("OPEN", uriString);
		Gdx.net.openURI(uriString);
	}
}
