/*
 * Shows the newest level of link history as "label->url" rows and lets the user open, edit or step
 * back from it. The midlet keeps two parallel stacks, linkTexts and linkUrls, whose last elements
 * hold the labels and URLs of the current page; refreshList reads them and Back pops them. Opening
 * a link runs on its own thread behind the connecting form, while Back runs on the UI thread
 * through callSerially.
 */
package com.ev.evgetme;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class LinkListForm extends List implements CommandListener, Runnable
{
	protected Command backCommand;
	protected Command editCommand;
	protected getMidlet midlet;
	/**
	 * Chooses what run() does: 0 opens the selected link, 1 steps back one level.
	 */
	protected int action;
	/**
	 * Parallel vectors: the label at index i belongs to the URL at index i, and list row i shows
	 * both.
	 */
	protected Vector labels,  urls;
	protected Thread worker = null;

	public LinkListForm(getMidlet midlet)
	{
		super("Links found", Choice.IMPLICIT);
		this.midlet = midlet;
		labels = null;
		urls   = null;
		backCommand = new Command("Back", Command.BACK, 2);
		editCommand = new Command("Edit URL", Command.ITEM, 1);
		addCommand(backCommand);
		addCommand(editCommand);
		setCommandListener(this);
	}

	public final void refreshList()
	{
		labels = (Vector)midlet.linkTexts.lastElement();
		urls = (Vector)midlet.linkUrls.lastElement();
		// Rows are removed from the end until the list is empty, then the current level is
		// appended.
		while (size() > 0)
			delete(size()-1);

		for (int i=0; i<labels.size(); i++)
			append(labels.elementAt(i) + "->" + urls.elementAt(i), null);
	}

	public final void commandAction(Command c, Displayable d)
	{
		if (c == SELECT_COMMAND)
		{
			// A second select is dropped while a link is still being opened.
			if(worker != null && worker.isAlive()) return;
			midlet.display.callSerially(
					new Runnable()
					{
						public final void run(){midlet.display.setCurrent(midlet.connectingForm);}
					}
			);

			worker = new Thread(this);
			action = 0;
			worker.start();
		} else
			if(c == backCommand)
			{
				// Back is ignored while a selected link is still opening, as run() reads action.
				if(worker != null && worker.isAlive()) return;
				midlet.display.callSerially(
					new Runnable()
					{
						public final void run(){midlet.display.setCurrent(midlet.pleaseWaitForm);}
					}
				);
				action = 1;
				midlet.display.callSerially(this);
			} else
				if (c == editCommand)
				{
					midlet.urlForm.setUrl((String)urls.elementAt(getSelectedIndex()));
					midlet.display.setCurrent(midlet.urlForm);
				}
	}

	public final void run()
	{
		switch(action)
		{
			case 0 :
				midlet.openUrl((String)urls.elementAt(getSelectedIndex()));
				break;
			case 1 :
				// Pops the current level from both stacks together; when no level is left, the
				// user goes back to URL entry.
				if(midlet.linkTexts.size() > 0)
				{
					midlet.linkTexts.removeElementAt(midlet.linkTexts.size()-1);
					midlet.linkUrls.removeElementAt(midlet.linkUrls.size()-1);
				}
				if(midlet.linkTexts.size() > 0)
				{
					refreshList();
					midlet.display.setCurrent(this);
				} else
					midlet.display.setCurrent(midlet.urlForm);
				break;
		}
	}
}
