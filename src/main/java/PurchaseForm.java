/*
 * Drives one purchase screen through the stages recorded in state: 0 shows the country picker and
 * its price, 1 asks for confirmation, 2 asks to validate a payment code, and 3 thanks the player
 * and then either offers an SMS unlock or points elsewhere. Each show method empties the form,
 * puts up only its own commands through clearCommands, and re-appends the shared message, detail
 * and price items. The country selection indexes the static price and code arrays in
 * PurchaseManager and is written back to PurchaseManager.itemIndex, so setCountries must fill the
 * list before showConfirm reads it.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

class PurchaseForm extends Form implements ItemStateListener {

	private StringItem messageItem;
	/**
	 * Created at declaration because showConfirm and showThankYou use it, but the constructor
	 * never builds it.
	 */
	private StringItem detailItem = new StringItem("", "");

	private StringItem priceItem;

	private ImageItem imageItem;

	public ChoiceGroup countryChoice = new ChoiceGroup("Country",Choice.POPUP);

	public static final Command exitCommand = new Command("Exit", Command.BACK,2);
	public static final Command buyCommand = new Command("Buy", Command.OK,2);
	public static final Command noCommand = new Command("No", Command.BACK,2);
	public static final Command yesCommand = new Command("Yes", Command.OK,2);
	public static final Command backCommand = new Command("Back", Command.BACK,2);

	public int state=0;

	public PurchaseForm() {
		super("Purchase");
		state=0;
		try {
			messageItem = new StringItem("", "Select your current location and click on Buy.");
			priceItem = new StringItem("Price: ", "");
			this.append(messageItem);
			this.append(countryChoice);
			this.append(priceItem);
			this.addCommand(exitCommand);
			this.addCommand(buyCommand);
		} catch(Exception e) {
		}
	}

	public void setCountries(StringBuffer[] countries) {
		// An empty array leaves the current list and price as they are; otherwise the list is
		// rebuilt and the price shown is entry 0, matching the first country that a popup selects
		// by default.
		if(countries.length<=0)return;
		countryChoice.deleteAll();
		for(int i=0;i<countries.length;i++)
			countryChoice.append(countries[i].toString(), null);
		priceItem.setText(PurchaseManager.itemPrices[0].toString());
	}

	public void showConfirm() {
		state=1;
		this.deleteAll();
		clearCommands();
		messageItem.setText("Are you sure?\n");
		// Country, price and the item sent all follow the selection shown.
		PurchaseManager.itemIndex = countryChoice.getSelectedIndex();
		detailItem.setText("Country: " + PurchaseManager.itemCodes[PurchaseManager.itemIndex].toString());
		priceItem.setText(PurchaseManager.itemPrices[PurchaseManager.itemIndex].toString());
		this.addCommand(noCommand);
		this.addCommand(yesCommand);
		this.append(messageItem);
		this.append(detailItem);
		this.append(priceItem);
	}

	public void showValidation(int code) {
		state = 2;
		this.deleteAll();
		messageItem.setText("Validate payment to unlock the game?\n(" +code+")");
		this.append(messageItem);
		clearCommands();
		this.addCommand(noCommand);
		this.addCommand(yesCommand);
	}

	public void showThankYou(String message, Image imgData) {
		state = 3;
		this.deleteAll();
		clearCommands();
		messageItem.setText("Thankyou for playing Dark Horde.\n");
		try {
			// Offer SMS unlock only when the messaging API is available.
			Class.forName("javax.wireless.messaging.Message");
			detailItem.setText("Unlock the complete game via SMS now?\n");
			this.addCommand(noCommand);
			this.addCommand(yesCommand);
		} catch(ClassNotFoundException e) {
			detailItem.setText("\nSee " + message + " for purchase details.");
			this.addCommand(backCommand);
		}
		messageItem.setLayout(Item.LAYOUT_CENTER);
		this.append(messageItem);
		// A new ImageItem is built on each call so the given image replaces any earlier one; with
		// a null image no image is appended.
		if(imgData!=null) {
			imageItem = null;
			imageItem = new ImageItem(null, imgData, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, "");
			this.append(imageItem);
		}
		detailItem.setLayout(Item.LAYOUT_CENTER);
		this.append(detailItem);
	}

	/**
	 * MIDP ignores a request to remove a command the form does not hold, so this can run from any
	 * stage.
	 */
	private void clearCommands() {
		this.removeCommand(exitCommand);
		this.removeCommand(backCommand);
		this.removeCommand(buyCommand);
		this.removeCommand(noCommand);
		this.removeCommand(yesCommand);
	}

	public void itemStateChanged(Item item) {
		// Keeps the shown price and PurchaseManager.itemIndex in step with the popup as the user
		// changes it.
		if(item == countryChoice) {
			priceItem.setText(PurchaseManager.itemPrices[countryChoice.getSelectedIndex()].toString());
			PurchaseManager.itemIndex = countryChoice.getSelectedIndex();
		}
	}

}
