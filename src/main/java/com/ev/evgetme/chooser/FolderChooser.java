/*
 * Lets the user walk a folder tree through a FileSystemAccess and report the chosen folder to a
 * SaveForm. The current path always ends with '/', and each refresh rebuilds the list from the
 * provider, keeping only folder entries. Select descends into a row, Back climbs one level, and Ok
 * or Cancel hand control to the listener, which must be set for either to do anything.
 */
package com.ev.evgetme.chooser;

import com.ev.evgetme.FileSystemAccess;
import com.ev.evgetme.SaveForm;

import java.util.Enumeration;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class FolderChooser extends List implements CommandListener
{
	private Command backCommand,
			okCommand,
			cancelCommand;
	private FileSystemAccess provider;
	private String path;
	private SaveForm listener;

	public FolderChooser(FileSystemAccess provider, String firstPath)
	{
		super(firstPath, Choice.IMPLICIT);
		this.provider = provider;
		this.backCommand   = new Command("Back", Command.BACK, 20);
		this.okCommand     = new Command("Ok", Command.OK, 30);
		this.cancelCommand = new Command("Cancel", Command.CANCEL, 40);
		this.addCommand(backCommand);
		this.addCommand(okCommand);
		this.addCommand(cancelCommand);
		this.setCommandListener(this);
		// The first refresh comes once the commands exist, so Back is shown or hidden to match the
		// path.
		setPath(firstPath);
	}

	private void refresh()
	{
		while (size() > 0)
			delete(size()-1);
		
		setTitle(path);
		try
		{
			Enumeration contents =  provider.list(path);
			while (contents.hasMoreElements())
			{
				String s = (String)contents.nextElement();
				// An entry counts as a folder if its name ends with '/' or the provider reports it
				// as a directory.
				if (s.endsWith("/") || provider.isDirectory(path + s))
					this.append(s, null);
			}
			removeCommand(backCommand);
			// Back is offered only below the root path "/".
			if (path.length() > 1)
				addCommand(backCommand);
		}
		catch (Exception error)
		{
			// On failure the error and the provider's name are shown as rows, and Ok and Back are
			// removed.
			this.append("Error:" + error.toString(), null);
			this.append("FS: " + provider, null);
			removeCommand(okCommand);
			removeCommand(backCommand);
			error.printStackTrace();
		}
	}

	public final void commandAction(Command v, Displayable d)
	{
		if (v == backCommand)
		{
			// Searching from length-2 skips the trailing slash; e.g. "/e/music/" finds index 2 and
			// becomes "/e/".
			int slashPos = path.lastIndexOf('/', path.length() - 2);
			if(slashPos >= 0)
			{
				path = path.substring(0, slashPos + 1);
				refresh();
			}
		} else if (v == SELECT_COMMAND)
		{
			path += this.getString(this.getSelectedIndex());
			if (path.charAt(path.length() - 1) != '/')
				path += '/';
			refresh();
		} else if (v == okCommand)
		{
			if (listener != null)
			{
				listener.onPathChosen(this);
			}
		} else if (v == cancelCommand)
		{
			if (listener != null)
			{
				listener.onChooserClosed();
			}
		}
	}

	public final String getPath()
	{
		return path;
	}

	public final void setPath(String path)
	{
		if (!path.endsWith("/"))
			path += '/';
		this.path = path;
		refresh();
	}

	public final void setListener(SaveForm listener)
	{
		this.listener = listener;
	}
}
