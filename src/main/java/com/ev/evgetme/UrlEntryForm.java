/*
 * Main screen where a URL is typed or picked from a list of earlier entries, then fetched. Get
 * clears the midlet's link history stacks and opens the URL on a worker thread while the
 * connecting form is shown; ticking a choice runs run() on the UI thread through callSerially to
 * copy that entry into the URL field. Commands from the About screen also arrive here and only
 * return to this form.
 */
package com.ev.evgetme;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class UrlEntryForm extends Form implements CommandListener, ItemStateListener, Runnable
{
	protected Command exitCommand;
	protected Command aboutCommand;
	protected Command getCommand;
	protected TextField urlField;
	protected ChoiceGroup choices;
	protected getMidlet midlet;
	protected Thread worker = null;
	protected int action;

	public UrlEntryForm(getMidlet midlet)
	{
		super("evGetMe");
		this.midlet = midlet;
		getCommand = new Command("Get", Command.OK, 1);
		exitCommand = new Command("Exit", Command.EXIT, 5);
		aboutCommand = new Command("About", Command.ITEM, 3);
		choices = new ChoiceGroup(null, Choice.MULTIPLE);
		addCommand(getCommand);
		addCommand(exitCommand);
		addCommand(aboutCommand);
		setCommandListener(this);
		urlField = new TextField("URL:", "", 256, TextField.URL);
		append(urlField);
		setItemStateListener(this);
		append(choices);
	}

	public final void setUrl(String url)
	{
		urlField.setString(url);
	}

	public final void setChoices(Vector v)
	{
		// Reuses existing entries in place, appends the extra ones, then trims leftovers; e.g. 3
		// entries and a 2-element vector set entries 0 and 1 and delete entry 2.
		for (int i=0; i<v.size(); i++)
		{
			if(choices.size() > i)
				choices.set(i, (String)v.elementAt(i), null);
			else
			choices.append((String)v.elementAt(i), null);
		}
		while (choices.size() > v.size())
			choices.delete(choices.size() - 1);
	}

	public final void commandAction(Command cmd, Displayable d)
	{
		// closing the info screen
		if (d != this)
		{
			midlet.display.setCurrent(this);
			return;
		}
		if(cmd == exitCommand)
		{
			midlet.destroyApp(false);
			midlet.notifyDestroyed();
		} else
		if (cmd == getCommand)
		{
			// A second Get is ignored while a fetch is still running.
			if(worker != null && worker.isAlive()) return;
			midlet.display.callSerially(
					new Runnable()
					{
						public final void run(){midlet.display.setCurrent(midlet.connectingForm);}
					}
			);
			action = 0;
			worker = new Thread(this);
			worker.start();
		} else
		if (cmd == aboutCommand)
		{
			Form infoScreen = new Form("About...");
			infoScreen.append("evGetMe v" + "0.4.1" + "\n");
			infoScreen.append("Author: Alex Sample\n");
			infoScreen.append("Email: alex.sample@mail.example\n");
			infoScreen.addCommand(new Command("Ok", Command.OK, 5));
			infoScreen.setCommandListener(this);
			midlet.display.setCurrent(infoScreen);
		}
	}

	public final void itemStateChanged(Item item)
	{
		if (item == choices)
		{
			action = 1;
			midlet.display.setCurrent(midlet.pleaseWaitForm);
			midlet.display.callSerially(this);
		}
	}

	public final void run()
	{
		switch(action)
		{
			case 0 :
				// Starting from a typed URL drops link levels left from earlier pages, so stepping
				// back through the link list ends at this form.
				midlet.linkTexts.removeAllElements();
				midlet.linkUrls.removeAllElements();
				midlet.openUrl(urlField.getString());
				break;
			case 1 :
				int selectedIndex = 0;

				// Keeps the highest ticked index and unticks each ticked entry as it is met; e.g.
				// ticks on 1 and 3 leave both cleared and copy entry 3 into the field. With no
				// tick, entry 0 is used.
				for (int i=0; i<choices.size(); i++)
				{
					if (choices.isSelected(i))
						selectedIndex = i;
					choices.setSelectedIndex(selectedIndex, false);
				}

				urlField.setString(choices.getString(selectedIndex));
				midlet.display.setCurrent(this);
				break;
		}
	}
}
