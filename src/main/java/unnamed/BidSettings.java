/*
 * Lets the user view and change a BID code and a flag for clearing the home page, and keeps both
 * in the "ucService" record store. Static initialization creates the single listener instance and
 * loads the stored values. After that, saved tells showSettings whether to open the short "current
 * BID" form or the server form directly. Saving on the server form writes the values back, applies
 * them through AppContext, Constants, Network and Config, and then returns to the screen that was
 * showing before.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import multime.FakeDisplay;
import multime.MultiME;

public class BidSettings implements CommandListener, ItemStateListener {
	static {
		MultiME.classLoaded("bg");
	}

	/**
	 * True once records 1 and 2 have been read or written without error, and false after any store
	 * error; persistSettings uses it to choose between adding and overwriting records.
	 */
	static boolean saved = false;
	public static boolean changeHomePage = false;
	public static String bid = "352";
	private static FakeDisplay display;
	private static Displayable lastDisplayable;
	private static BidSettings instance = null;
	private static Form form;
	
	// BID'ы для выбора по умолчанию
	private static String[] bidValues = { "351", "999", "400", "352", "350", "", "", "", "", "" };
	
	// Имена регионов для выбора по умолчанию
	private static String[] regionNames = { "Индия", "China", "Россия","США", "Индонезия", "Custom 1", "Custom 2", "Custom 3","Custom 4", "Custom 5"};
	
	static {
		instance = new BidSettings();
		// Loading here means bid and changeHomePage come from the store before any form shows;
		// when the read fails, the defaults above stay.
		persistSettings(false);
	}
	
	public void itemStateChanged(Item item){
		// Item 1 is the region ChoiceGroup of the server form; picking a region copies the BID at
		// the same index of bidValues into the text field at item 0.
		if(item.equals(form.get(1))){
			((TextField)form.get(0)).setString(bidValues[((ChoiceGroup)form.get(1)).getSelectedIndex()]);
		}
	}
	
	public void commandAction(Command com, Displayable disp){
		if(MultiME.previewCommandAction(this, com, disp)) return;
		// Commands are told apart by priority: 1 is Save on the server form, 2 is Exit or Back on
		// either form, and 3 is Change on the current-BID form.
		if(com.getPriority() == 1){
			Form f = (Form)disp;
			bid = ((TextField)f.get(0)).getString();
			// Item 2 is the one-option "change home page" group, so this reads whether its box is
			// ticked.
			changeHomePage = ((ChoiceGroup)f.get(2)).isSelected(0);
			
			persistSettings(true);
			applySettings();
			display.setCurrent(lastDisplayable);
		} else if(com.getPriority() == 2){
			display.setCurrent(lastDisplayable);
		} else if(com.getPriority() == 3){
			Form f = (Form)disp;
			TextField tf = ((TextField)f.get(0));
			
			// Change opens the server form only when the field holds "352" or the second fixed
			// code; any other text is reset to "352" and the form stays.
			if(tf.getString().equalsIgnoreCase("352") || tf.getString().equals("rsRk"))
				showServerForm(display, lastDisplayable);
			else
				tf.setString("352");
		}
	}
	
	public static void openSettings() {
		FakeDisplay d = FakeDisplay.getDisplay(WebClient.instance);
		Displayable last = d.getCurrent();
		
		showSettings(d, last);
	}

	private void applySettings() {
		// Pushes the new BID into AppContext and clears the session id, then starts a Network
		// thread in mode 7 with a null argument.
		AppContext.bid = bid;
		Constants.reset();
		AppContext.sessionId = "";
		
		Network thread = new Network(null);
		thread.mode = 7;
		thread.start();
		
		// The user home page is cleared and the config saved only when the box was ticked.
		if(changeHomePage){
			AppContext.userHomePage = "";
			Config.save();
		}
	}

	public static void showSettings(FakeDisplay d, Displayable last) {
		display = d;
		// Save, Back and Exit all return to lastDisplayable.
		lastDisplayable = last;
		
		// While nothing is stored, the user first sees a four-character field preset to "352";
		// once settings are stored, the server form opens at once.
		if(saved == false){
			form = new Form("Текущий BID");
			form.append(new TextField("", "352", 4, TextField.ANY));
			form.addCommand(new Command("Изменить", Command.SCREEN, 3));
			form.addCommand(new Command("Выход", Command.BACK, 2));
			form.setCommandListener(instance);
			
			display.setCurrent(form);
		} else
			showServerForm(display, last);
	}
	
	public static void showServerForm(FakeDisplay d, Displayable last) {
		form = new Form("Сервер настройки");
		form.append(new TextField("Custom BID", bid, 8888, TextField.NUMERIC));
		form.append(new ChoiceGroup("", ChoiceGroup.EXCLUSIVE, regionNames, null));
		// Scans bidValues from the end: every miss selects the last entry, and a hit selects its
		// own index and stops. In this exclusive group the match wins, and with no match "Custom
		// 5" stays chosen. Example: bid "400" misses indexes 9 to 3, then matches index 2.
		for(int i = bidValues.length; i > 0; i--)
			if(bid.equals(bidValues[i - 1])){
				((ChoiceGroup)form.get(1)).setSelectedIndex(i - 1, true);
				break;
			} else
				((ChoiceGroup)form.get(1)).setSelectedIndex(bidValues.length - 1, true);
		form.append(new ChoiceGroup("", ChoiceGroup.MULTIPLE, new String[] { "Изменить домашнюю?" }, null));
		((ChoiceGroup)form.get(2)).setSelectedIndex(0, changeHomePage);
		form.setItemStateListener(instance);
		form.addCommand(new Command("Сохранить", Command.SCREEN, 1));
		form.addCommand(new Command("Назад", Command.BACK, 2));
		form.setCommandListener(instance);

		d.setCurrent(form);
	}
	
	private static void persistSettings(boolean write){
		try{
			if(write == true){
				// The first save adds bid and the flag, expecting them to become records 1 and 2
				// of the new store; later saves overwrite those two records.
				RecordStore rs = MultiME.openRecordStore("ucService", true, RecordStore.AUTHMODE_ANY, true, "bg");
				MultiME.out.println(rs);
				
				if(saved == false){
					rs.addRecord(bid.getBytes("utf-8"), 0, bid.getBytes("utf-8").length);
					// The flag is stored as the text "true" or "false", which the equalsIgnoreCase
					// check on read expects.
					rs.addRecord((new StringBuffer()).append(changeHomePage).toString().getBytes("utf-8"), 0, (new StringBuffer()).append(changeHomePage).toString().getBytes("utf-8").length);
						
					saved = true;
				} else{
					rs.setRecord(1, bid.getBytes("utf-8"), 0, bid.getBytes("utf-8").length);
					rs.setRecord(2, (new StringBuffer()).append(changeHomePage).toString().getBytes("utf-8"), 0, (new StringBuffer()).append(changeHomePage).toString().getBytes("utf-8").length);
				}
				
				rs.closeRecordStore();
			} else{
				RecordStore rs = MultiME.openRecordStore("ucService", true, "bg");
				try{
					// A missing record throws here; finally still closes the store, the catch
					// below sets saved to false, and bid and changeHomePage keep their previous
					// values.
					bid = new String(rs.getRecord(1), 0, rs.getRecord(1).length, "utf-8");
					changeHomePage = new String(rs.getRecord(2), 0, rs.getRecord(2).length, "utf-8").equalsIgnoreCase("true");
				} finally{
					rs.closeRecordStore(); // also when a first start finds no records
				}
			}
			// Reaching this line means the read or write finished, so both records exist.
			saved = true;
		}catch(Exception e){
			MultiME.out.println("Ошибка сохранения RMS!");
			saved = false;
		}
	}

	// Повторяет статическую инициализацию класса
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bg");
		saved = false;
		changeHomePage = false;
		bid = "352";
		instance = null;
		bidValues = new String[] { "351", "999", "400", "352", "350", "", "", "", "", "" };
		regionNames = new String[] { "Индия", "China", "Россия","США", "Индонезия", "Custom 1", "Custom 2", "Custom 3","Custom 4", "Custom 5"};
		// display, lastDisplayable and form are not reset here; the next showSettings or
		// showServerForm sets them again.
		instance = new BidSettings();
		persistSettings(false);
	}

	// Сбрасывает все статические поля
	public static void staticSuperCleaningRoutine() {
		saved = false;
		changeHomePage = false;
		// After this, bid, the arrays and instance are null, so no form may be shown until
		// staticClinitSuperClone has run again.
		bid = null;
		display = null;
		lastDisplayable = null;
		instance = null;
		form = null;
		bidValues = null;
		regionNames = null;
	}
}
