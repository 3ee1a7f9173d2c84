package app.packet.decode;

import game.ui.LoadingScreen;
import game.ui.ReloginDialog;

/**
 * Loads the map on a new thread. Each start call starts another thread.
 */
final class MapLoader implements Runnable
{
	private final RoleHandler owner;

	MapLoader(RoleHandler owner)
	{
		this.owner = owner;
	}

	public final void start()
	{
		Thread thread = new Thread(this);
		thread.start();
	}

	public final void run()
	{
		try
		{
			this.owner.loadingScreen.setMode(LoadingScreen.MODE_DOWNLOAD);
			this.owner.loadingScreen.setMessage("\u6b63\u5728\u52a0\u8f7d\u5730\u56fe");
			this.owner.loadMap();
		}
		catch (Exception err)
		{
			// The map can't be shown: the relogin prompt takes the player off the loading screen.
			err.printStackTrace();
			this.owner.host.getScreens().push(new ReloginDialog(this.owner.host));
		}
	}
}
