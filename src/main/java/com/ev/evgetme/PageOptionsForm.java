/*
 * Offers the next steps after an HTML/WML page has been fetched: extracting its links, extracting
 * its images, or saving the content. Links and images share the midlet's extraction routine, told
 * apart by mode 0 or 1; saving first loads the download info into the save form, then shows that
 * form.
 */
package com.ev.evgetme;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class PageOptionsForm extends Form implements CommandListener
{
	protected getMidlet midlet;
	protected Command linksCommand;
	protected Command saveCommand;
	protected Command imagesCommand;

	public PageOptionsForm(getMidlet midlet)
	{
		super("Content found..");
		append("HTML/WML content found. You can now extract the links from page or save content to file.");
		this.midlet = midlet;
		this.linksCommand = new Command("Links", Command.SCREEN, 0);
		this.imagesCommand = new Command("Images", Command.ITEM, 1);
		this.saveCommand = new Command("Save", Command.ITEM, 2);
		this.addCommand(linksCommand);
		this.addCommand(imagesCommand);
		this.addCommand(saveCommand);
		this.setCommandListener(this);
	}

	public final void commandAction(Command cmd, Displayable d)
	{
		if (cmd == linksCommand)
			midlet.startLinkExtraction(0);
		else if (cmd == imagesCommand)
			midlet.startLinkExtraction(1);
		else
		{
			midlet.saveForm.loadDownloadInfo();
			midlet.display.setCurrent(midlet.saveForm);
		}
	}
}
