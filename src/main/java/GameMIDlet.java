/*
 * Passes the MIDlet lifecycle to one engine: the first startApp builds and starts it, and later
 * calls resume it.
 */
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet
{
	private GameCanvas2 engine;

	public void startApp()
	{
		if (engine == null)
		{
			engine = new GameCanvas2(this);
			engine.start();
		}
		else
			engine.resume();
	}

	public void pauseApp()
	{
		engine.pause();
	}

	public void destroyApp(boolean unconditional)
	{
		// Ends the engine's frame loop once its current frame is done.
		engine.running = false;
		engine.screen.stopPlayer();
	}
}
