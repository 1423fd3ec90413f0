/*
 * Loads every device contact into an in-memory table and shows it as a list that narrows as the
 * user types a name prefix or leading phone digits. It returns the chosen contact to a calling
 * widget, and can add, update or export contacts as XML. Heavy work runs in idle tasks: layoutAt
 * schedules task 1, which loads, sorts and builds the rows, and typed keys schedule filter tasks
 * that clear match flags and repack the views. contactRows, matchRows and matchGrid are parallel
 * per-contact arrays, while itemViews holds only the rows on screen and takes labels from
 * itemTexts when scrolling. finish returns a result or schedules the save task, then switches back
 * to returnScreen.
 */
package aldadex.wab.cache;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;

import unnamed.Base64Encoder;
import unnamed.Dimensions;
import unnamed.DocumentSession;
import unnamed.Focusable;
import unnamed.LocaleStrings;
import unnamed.Node;
import unnamed.RequestBuffer;
import unnamed.CacheNode;
import unnamed.FrameSet;
import unnamed.SpriteFrame;
import unnamed.ResourceManager;
import unnamed.Table;
import unnamed.TaskScheduler;
import unnamed.Widget;
import aldadex.wab.me.FontRenderer;

/**
 * Every caller shares the one instance from getInstance, so list data, styles and scroll state
 * survive between openings; needsRedraw makes the next layout rebuild the fixed rows and reload
 * contacts after finish.
 */
public class PimContactScreen extends Widget implements Focusable{

	/**
	 * While true, handleEvent ignores every event. Task 1 clears it, with or without PIM.
	 */
	boolean loadPending = true;
    /**
     * onIdle emits this text at the start of every task it runs, before the switch on the task id.
     */
    private final static String loadingText = LocaleStrings.getString("lit_PIM_LOADING_CONTACTS");
    public FontRenderer plainFont;
    public FontRenderer italicFont;
    /**
     * Views for the rows that fit on screen; refreshList and scrollTo set labels from itemTexts
     * into them, so view i does not keep a fixed contact. It starts with length zero and
     * loadContacts grows it to visibleCount.
     */
    private TextEditor[] itemViews; 
    /**
     * One label node per contact, built by buildRows from column 0 of contactRows in sorted order;
     * grown to contactCount when the loaded count reaches its length.
     */
    private Node[] itemTexts;
    
    /**
     * Item nodes given to inputEditor in name and number mode; toggleEntryMode swaps between them.
     */
    private Node abcModeNode = null;
    private Node numModeNode = null;
    private TextEditor inputEditor = null;
    
    /**
     * Row offered above the list while searchActive; while it has the focus, isNewEntry is true
     * and saving creates a new contact.
     */
    private TextEditor addEditor = null;
    private Node addLabel = null;  
    
    private final static char[] notSupportedChars = LocaleStrings.getString("lit_PIM_NOT_SUPORTED").toCharArray();
    /**
     * Row above the input showing the prompt, switched between the name and the number prompt by
     * toggleEntryMode.
     */
    private Node hintNode = null;
    private TextEditor hintEditor = null;
    
    private final static char[] enterNumberChars = LocaleStrings.getString("lit_PIM_ENTER_NUMBER").toCharArray();
    private final static char[] enterNameChars = LocaleStrings.getString("lit_PIM_ENTER_NAME").toCharArray();
    
    /**
     * Row under the input showing the select prompt; its height also sizes the message and done
     * rows in layoutAt.
     */
    private Node selectNode = null;
    private TextEditor selectEditor = null;

    
    private final static char[] selectChars = LocaleStrings.getString("lit_PIM_SELECT_CONTACTS").toCharArray();
    private Node noMatchesNode = null;
    private final static char[] noMatchesChars = LocaleStrings.getString("lit_PIM_NO_MATCHES_FOUND").toCharArray();
    private final static char[] addContactChars = LocaleStrings.getString("lit_ADD_CONTACT").toCharArray();
    
    private Node deniedNode = null;
    private final static char[] deniedChars = LocaleStrings.getString("lit_DENIED_ACCESS").toCharArray();
    private Node noContactsNode = null;
    private final static char[] noContactsChars = LocaleStrings.getString("lit_PIM_NO_CONTACTS").toCharArray();
    private final static char[] backChars = LocaleStrings.getString("lit_PIM_SOFTKEY_BACK").toCharArray();
    private final static char[] operationFailedChars = LocaleStrings.getString("lit_OPERATION_FAILED").toCharArray();
    
    //-1 = not set, 0 = list selection, 1 = search row selected
    protected short entryState = -1; 
    private Node abcLabelNode = null;
    private Node numLabelNode = null;
    
    /**
     * Label at the top right showing the current entry mode.
     */
    private TextEditor modeEditor = null;
    private final static char[] abcModeChars = LocaleStrings.getString("lit_PIM_ABC_ENTRYMODE").toCharArray();
    private final static char[] numModeChars = LocaleStrings.getString("lit_PIM_123_ENTRYMODE").toCharArray();
    
    private final static char[] contactAddedChars = LocaleStrings.getString("lit_PIM_CONTACT_ADDED").toCharArray();
    private final static char[] contactNotAddedChars = LocaleStrings.getString("lit_PIM_CONTACT_NOT_ADDED").toCharArray();
    private final static String exportDoneText = LocaleStrings.getString("lit_PIM_CONTACTS_READY");
    /**
     * layoutAt copies the left soft key style into this node on each layout.
     */
    private Node softKeyLeft = new Node(2, 13845288);
	private Node softKeyRight = new Node();
	private Node doneNode = null;
	private final static char[] doneChars = LocaleStrings.getString("lit_SOFTKEY_DONE").toCharArray();	
	private TextEditor doneEditor = null;
    private Node deleteNode = null;
    private Node backNode = null;
    private final static char[] deleteChars = LocaleStrings.getString("lit_SOFTKEY_DELETE").toCharArray();    
	/**
	 * Right soft key label: switched to deleteNode when text is typed or preset, and back to
	 * backNode when a deletion empties the input, matching handleEvent, which cancels on empty
	 * input and deletes a character otherwise.
	 */
	private TextEditor softKeyBar = null;    
	/**
	 * Set by a successful loadContacts; the filters, findMatchIndex, moveSelection and accept
	 * check it before using the row arrays.
	 */
	boolean loaded = false;
	/**
	 * Total height of the hint, input, select and done rows from layoutAt; innerHeight minus this
	 * is the height left for list rows.
	 */
	private int fixedHeight;
	/**
	 * Per contact, [0] stays true while the typed digits still match the home number and [1] while
	 * they match the mobile number.
	 */
	private boolean[][] matchGrid = null;
	/**
	 * Per contact, true while the typed text matches the start of the name or of one of its words.
	 */
	private boolean[] matchRows = null;
	
    //styles
    public Node normalAltStyle = new Node();
    public Node normalStyle = new Node();
    public Node focusedStyle = new Node();
    public Node focusedAltStyle = new Node();
    public Node headerAltStyle = new Node();
    public Node headerStyle = new Node();
    public Node backgroundStyle = new Node();
    public Node inputStyle = new Node();
    public Node inputAltStyle = new Node();
	public Node spareStyle = new Node();
	
    /**
     * True on first use and after finish; layoutAt then rebuilds the fixed rows, schedules task 1
     * to reload contacts and clears it. A resize alone rebuilds the rows without reloading.
     */
    private boolean needsRedraw = true;
    /**
     * Number of list rows that fit: loadContacts counts contacts while they still fit, and
     * setEntryState adds or removes one when the add row is hidden or shown.
     */
    private int visibleCount = 0;
    //messages    
    private TextEditor messageEditor = null;
    private final static String notAvailableText = LocaleStrings.getString("lit_NOT_AVAILABLE");
    public int layoutWidth;
    public int layoutHeight;
    private int innerWidth;
    private int innerHeight;
	/**
	 * Fixed at construction from whether the microedition.pim.version system property is defined;
	 * when false, task 1 shows the not-supported message instead of loading.
	 */
	private boolean pimSupported = false;
	/**
	 * True filters by name through task 3, false by phone digits through task 8; findMatchIndex
	 * and refreshList read matchRows or matchGrid accordingly.
	 */
	private boolean abcMode = true;
	public static PimContactScreen instance;
	
    /**
     * Widget whose text receives the chosen phone number and whose userData receives the result
     * buffer; null when opened by openWith.
     */
    public Widget parentScreen;
    /**
     * Node whose value receives the chosen name.
     */
    public Node resultNode;
    /**
     * Widget shown again by finish, whether or not a result was chosen.
     */
    public Widget returnScreen;	
	
	PIM pimManager;
	PIMList contactList;
	Contact currentContact;
	Enumeration contactEnumeration;
	String[] pimListNames = null;
	/**
	 * Contact details from openWith; indexes 1 to 11 are passed to updateContact as first name
	 * through job title, and index 1, lowercased, seeds the search text.
	 */
	private String[] contactArgs;
	/**
	 * Photo bytes from openWith, saved together with contactArgs by task 2.
	 */
	private byte[] thumbnailBytes;
	/**
	 * Name fields checked by updateContact; if any of them is supported and holds a value, the
	 * existing name is left alone.
	 */
	int[] identityFields = {
			Contact.NAME,//0
			Contact.FORMATTED_NAME,//1
			Contact.NAME_GIVEN,//2
			Contact.NAME_FAMILY//3
	};
	
	/**
	 * True while the add row is shown above the list; layoutList then focuses the add row instead
	 * of the first contact, and accept paints it.
	 */
	boolean searchActive = false;
	/**
	 * Passed to updateContact by task 2: true adds a new contact, false updates the selected one.
	 */
	boolean isNewEntry = false;
	/**
	 * True while the add row, not a contact, holds the focus; moveSelection moves the focus on and
	 * off the add row with the up and down keys.
	 */
	boolean addAtTop = true;
	/**
	 * True until the first load finishes; open and openWith schedule their tasks 6 and 7 only once
	 * it is false, since before that the load itself moves the screen into its starting state.
	 */
	boolean initializing = true;
	/**
	 * True when opened through open to pick a contact; false when openWith arrived before the
	 * first load, which makes loadContacts schedule task 4 or 5 to move into search state.
	 */
	boolean directLoad = true;
	/**
	 * Rows allocated in contactRows, matchGrid and matchRows; loadContacts adds five more whenever
	 * the next contact would reach the end.
	 */
	private int rowCapacity = 5;
	Widget resultWidget;
	Node statusNode;
	//column[0] = Name
	//column[1] = Phone (mobile)
	//column[2] = Phone (home)
	//column[3] = Phone (work)
	//column[4] = Email
	//column[5] = Thumbnail (check value)
	//column[6] = Birthday: Day, Month, Year
	//column[7] = Company
	//column[8] = Job Title
	//column[9] = Note
	//column[10] = position of the contact in the address book
	String[][] contactRows = null;
	private int spareCount = 0;
	/**
	 * Next row loadContacts writes; it is also stored in column 10, so after sortRows each row
	 * still records its position in enumeration order.
	 */
	private int rowIndex = 0;
	private boolean nameFound = false;
	/**
	 * Scratch values for reading phone numbers: the attribute bits of one TEL value, the number of
	 * TEL values, and foundMask bits 1, 2 and 4 for mobile, home and work seen in the current
	 * contact.
	 */
	private int attrFlags = 0;
	private int valueCount = 0;
	private int contactCount = -1;
	private int foundMask = 0;
	private long lastDateMillis = 0;
	private Calendar calendar = null;
	private Date date = null;
	StringBuffer nameBuffer = new StringBuffer();
	String[] nameParts;
	ContactList writableList;
	/**
	 * Text length of the last filter call that did not shrink the text; a shorter text means a
	 * deletion, so every flag is set again before refiltering, because the filters only ever clear
	 * flags.
	 */
	private int lastNumberLength = 0;
	private int lastNameLength = 0;
	/**
	 * Rows shown after the last refreshList; moveSelection uses it as the window size while text
	 * is typed, and finish uses it to tell whether anything matched.
	 */
	int matchCount = 0;
	/**
	 * Position of the selection in the shown sequence, not a row of contactRows; findMatchIndex
	 * maps it to a row.
	 */
	private int selectedIndex = 0;
	/**
	 * Scroll state shared by moveSelection and scrollTo; layoutList resets all of it to the top of
	 * the list.
	 */
	private boolean scrolled = false;
	private boolean reverseScroll = false;
	private boolean wrapPending = false;
	private boolean atStart = true;
	private boolean filtered = false;
	/**
	 * Index of the first label shown in the window while scrolling down.
	 */
	private int scrollBase = 0;
	/**
	 * Reassigned by layoutList and moveSelection; these initial values copy visibleCount and
	 * contactCount as they are at construction.
	 */
	private int windowSize = visibleCount;
	private int totalCount = contactCount;
	/**
	 * View that holds the highlight while moving up through a scrolled window.
	 */
	private int windowPos = 0;
	/**
	 * First label set by scrollTo; loadIndex counts the views filled from it.
	 */
	int windowStart = 0;
	int loadIndex = 0;

    //implementing the singleton pattern to keep only one instance of PimContactScreen
    public static PimContactScreen getInstance(){
    	// Created on first request; the private constructor leaves this as the only way to get an
    	// instance.
    	if(instance == null) {
			instance = new PimContactScreen();	
    	}
		return instance;
    }
  
    /**
     * Allocates room for five contacts of eleven columns and twenty labels; itemViews starts empty
     * because visibleCount is still zero, so loadContacts must grow it before buildRows runs.
     */
    private PimContactScreen(){
    	messageEditor = new TextEditor();
    	pimSupported = hasProperty("microedition.pim.version");
    	contactRows = new String[rowCapacity][11];
    	matchGrid = new boolean[rowCapacity][2];
    	matchRows = new boolean[rowCapacity];
    	itemTexts = new Node[20];
    	itemViews = new TextEditor[visibleCount];
    }
    /***************************************************************
	 * Method: Open - Opens the PIM UI
	 **************************************************************/
    public void open(Widget searchField, Node resultValue, Widget returnTo){
    		
    	// Before the first load, layoutAt's task 1 does the loading; after it, task 6 returns to
    	// name entry and refilters with the cleared input.
    	if(initializing == false)
    		TaskScheduler.schedule(this, 6, null, 0, false);
    	
    	// Makes a load that finishes later go straight to list selection.
    	directLoad = true;
    	bind(searchField, resultValue, returnTo);    	
    }

    /**
     * Opens the screen to add or merge the given contact. After the first load it puts
     * contactInfo[1], lowercased, into the input, shows the delete key and schedules task 7;
     * before it, it marks a new entry so the load schedules task 4 or 5 instead. Either way the
     * details and photo are kept for task 2, and no result targets are bound.
     */
    public void openWith(Widget returnTo, String[] contactInfo, byte[] thumbnailBytes) {
        	
    	if(initializing == false) {
    	    // Lowercased because matchesPrefix compares typed characters against the lowercased
    	    // name: "Ann" becomes "ann" and matches a contact named "ANN LEE".
    	    inputEditor.text = contactInfo[1].toLowerCase().toCharArray();
    		softKeyBar.setItem(deleteNode, 0);
    		TaskScheduler.schedule(this, 7, null, 0, false);
    	}
    	else{
    		directLoad = false;
        	isNewEntry = true;
        	addAtTop = true;
    	}
    	
    	contactArgs = contactInfo;
    	this.thumbnailBytes = thumbnailBytes;
    	
    	bind(null, null, returnTo);
    }

    /**
     * Stores where results go and where to return, then makes this screen the content of the root
     * screen.
     */
    private void bind(Widget searchField, Node displayNode, Widget enclosingWidget){        
    	parentScreen = searchField;
    	resultNode = displayNode;
    	returnScreen = enclosingWidget; 
        MainCanvas.instance.rootScreen.wrap(this);
    }
    
    //sets and forces entryState
    public void setEntryState(int state){
    	// State 0 hides the add row and state 1 shows it; asking for the current state changes
    	// nothing. The row count changes only when the list is taller than the free space: with
    	// line height 12, 20 contacts and 100 pixels free, 12 × 19 = 228 > 100, so entering state
    	// 1 takes one list row away and leaving it for 0 gives one back.
    	if(state == 0){
    		if(entryState == -1){
    			searchActive = false;
    			entryState = 0;
    			if(loaded) layoutList();
    		}else if(entryState == 0){
    			entryState = 0;
    		}else if(entryState == 1){
    			searchActive = false;
    			if((plainFont.getLineHeight() * (contactCount-1)) > (innerHeight - fixedHeight)){
    				visibleCount = visibleCount + 1;
    			}
    			entryState = 0;
    			if(loaded) layoutList();
    		}
    	}    	
    	else if(state == 1){    		
    		if(entryState == -1){
    			searchActive = true;
    			if((plainFont.getLineHeight() * (contactCount-1)) > (innerHeight - fixedHeight)){
    				visibleCount = visibleCount - 1;
    			}
    			entryState = 1;
    			// Copies the current text into the editor's typing buffer and puts charIndex on
    			// its last character, so further keys continue after the existing text; for empty
    			// text charIndex is -1.
    			inputEditor.typedBuffer.setLength(0);
    			inputEditor.typedBuffer.append(inputEditor.text);
    			inputEditor.charIndex = (inputEditor.typedBuffer.length() - 1);
    			if(inputEditor.text.length != 0)
					softKeyBar.setItem(deleteNode, 0);    			
    			if(loaded) layoutList();
    		}else if(entryState == 1){
    			entryState = 1;
    		}else if(entryState == 0){
    			searchActive = true;
    			if((plainFont.getLineHeight() * (contactCount-1)) > (innerHeight - fixedHeight)){
    				visibleCount = visibleCount - 1;
    			}
    			entryState = 1;
    			inputEditor.typedBuffer.setLength(0);
    			inputEditor.typedBuffer.append(inputEditor.text);
    			inputEditor.charIndex = (inputEditor.typedBuffer.length() - 1);
    			if(loaded) layoutList();
    		}   		
    	}

    }
    
    /***************************************************************
	 * Method: finish - Shut down the PIM UI and set result in calling widget
	 **************************************************************/
    private void finish( boolean cancel )
    {	
    	// Cancel leaves without touching any result. In search state the save is scheduled as task
    	// 2 instead of returning a result; with a parent widget, the selected contact's columns
    	// become a buffer from buildVCard. Both paths end by switching to returnScreen, so the
    	// save runs after the screen is left.
    	String resultStr = null;
    	String resultPhone = null;
    	RequestBuffer vCard = null;
    	
    	needsRedraw = true;
    	if(cancel){    		
    		MainCanvas.instance.rootScreen.wrap(returnScreen);
    		return;
    	}
    	
    	if(entryState == 1){//selecting search row
    		TaskScheduler.schedule(this, 2, null, 0, false);
    	   	needsRedraw = true;
    	}else if(parentScreen != null){//update search field with result
        	int iterations;
        	
        	// With typed text only the matches are listed, without it every contact is, so a zero
        	// count here means the list shows nothing to pick.
        	if((inputEditor.text != null)&&(inputEditor.text.length > 0))
        		iterations = matchCount;
        	else
        		iterations = contactCount;
        	
        	if(iterations == 0){
        		// Nothing listed but the input is all digits: the digits are returned as the name
        		// and as the mobile number, so a number not in the address book can still be
        		// picked; "5551234" gives a buffer holding only column 4.
        		if(isDigits(inputEditor.text)){
        			resultStr = new String(inputEditor.text);
        			vCard = buildVCard(null,resultStr,null,null,null,null,null,null,null,null);
        		}
        	}
        	else{
        		// findMatchIndex maps the on-screen position to its sorted row.
        		String[] row = contactRows[findMatchIndex(selectedIndex)];
        		resultStr = row[0];
        		// A null name becomes empty text so resultNode still gets a value.
        		if(resultStr == null) resultStr = "";
        		
        		resultPhone = row[1];
        		String phoneMobile = row[1];
        		String phoneHome = row[2];
        		String phoneWork = row[3];
        		String email = row[4];
        		String thumb = row[5];
        		String birthday = row[6];
        		String company = row[7];
				String jobTitle = row[8];
				String note = row[9];

        		vCard = buildVCard
        		(
        			row[0], 
        			phoneMobile,
        			phoneHome,
        			phoneWork,
        			email,
        			thumb,
        			birthday,
        			company,
        			jobTitle,
        			note
        		);
        	}
        	
        	// vCard stays null only when nothing was listed and the input was not all digits; then
        	// neither target is changed.
        	if( vCard != null )
        	{
        		resultNode.value = resultStr.toCharArray();
        		// The parent's text is replaced only by a non-empty mobile value; otherwise it
        		// keeps its text.
        		if((resultPhone != null) && (resultPhone.length() > 0)){
        			parentScreen.text = resultPhone.toCharArray();
        		}
        		parentScreen.userData = vCard;
        		parentScreen.refocus();
        	}
        }
        MainCanvas.instance.rootScreen.wrap(returnScreen);
    }
    
    /**
     * True only for non-empty text made entirely of digits: "0123" gives true, "12a" and an empty
     * array give false. Character.isDigit also accepts digits of other scripts.
     */
    private static boolean isDigits(char[] s){
    	if( s == null || s.length == 0 )
    			return false;
    	
    	for( int i = s.length-1; i >= 0; i-- ){
    		if( Character.isDigit(s[i]) == false )
    			return false;
    	}
    	return true;
    }
    
    /**
     * Builds a result buffer holding one row of column/value pairs: name 1, mobile 4, home 5, work
     * 6, email 7, birthday 8, note 9, company 10, job title 11, thumbnail flag 12.
     * RequestBuffer.releaseAll runs before the two buffers are obtained; the filled row is added
     * to the outer buffer, which is returned.
     */
    private static RequestBuffer buildVCard(
    		String name,
    		String phoneMobile,
    		String phoneHome,
    		String phoneWork,
    		String email,
    		String thumb,
    		String birthday,
    		String company,
    		String jobTitle,
    		String note){
    	
    	RequestBuffer.releaseAll();
    	RequestBuffer vCard = RequestBuffer.obtain();
    	RequestBuffer contactRow = RequestBuffer.obtain();
    	
    	putField(contactRow, 1, name);
    	putField(contactRow, 4, phoneMobile);
    	putField(contactRow, 5, phoneHome);
    	putField(contactRow, 6, phoneWork);
    	putField(contactRow, 7, email);
    	putField(contactRow, 12, thumb);
    	putField(contactRow, 8, birthday);
    	putField(contactRow, 10, company);
    	putField(contactRow, 11, jobTitle);
    	putField(contactRow, 9, note);
    	
    	vCard.add( 10, (short)120, contactRow );
    	return vCard;
    }
    
    /**
     * Adds a column number and its text as two consecutive entries; null values and the
     * not-available placeholder are skipped, so a contact with no email produces no column 7 pair.
     */
    private static void putField( RequestBuffer buffer, int col, String value )
    {
    	if (value == null || notAvailableText.equals(value))
    		return;

    	buffer.add(6, (short)121, new Integer(col));
    	buffer.add(1, (short)122, value);
    }
    
    /**
     * True when the system property is defined with any value, including an empty one.
     */
    public boolean hasProperty(String key){        
        if (System.getProperty(key) == null){
        	return false;
        }
        else{
        	return true;
        }
    }
    
    //Reads every contact of every address book into contactRows
    public boolean loadContacts(){

    	// One Calendar and Date pair is reused to format every birthday in this load.
    	calendar = Calendar.getInstance();
		date = new Date();
    	// Counters restart from zero; rows already in contactRows are overwritten in place rather
    	// than cleared.
    	contactCount = 0;
    	visibleCount = 0;
    	rowIndex = 0;
    	
       	// Without a PIM implementation or list names, error 0 is shown and false is returned,
       	// which task 1 stores in loaded.
       	try{
    		pimManager = PIM.getInstance();
    		pimListNames = pimManager.listPIMLists(PIM.CONTACT_LIST);
    	
    	}catch(Exception e){
   			showError(0, e);   	   			
    		return false;
    	}
    	
    	//loop through all contacts on phone, always checking for a free row to write into
    	for(int i = 0; i < pimListNames.length; i++){
    		try{	    		
				// Lists are opened read-only here; addContact and updateContact open their own
				// lists for writing.
				contactList = (ContactList)pimManager.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, pimListNames[i].toString());
				contactEnumeration = contactList.items();
	    	
	    		while(contactEnumeration.hasMoreElements()){
	    			// Counts one more visible row while contactCount+1 lines still fit: with line
	    			// height 15 and 70 pixels free, rows ending at 15, 30, 45 and 60 fit and 75
	    			// does not, so visibleCount stops at 4.
	    			if((plainFont.getLineHeight() * (contactCount+1)) < (innerHeight - fixedHeight)){
	    				visibleCount = visibleCount + 1;
	    			}
	    			
	    			//if still looking for contacts, but out of rows
	    			if((contactCount + 1) >= rowCapacity){
	    		    	// Grows all three parallel arrays together by five rows, copying the row
	    		    	// references, so row i keeps its strings and flags; with capacity 5, the
	    		    	// fifth contact (contactCount 4) raises it to 10.
	    		    	rowCapacity = rowCapacity + 5;
	    				String[][] expandedRows = new String[rowCapacity][11];
	    				System.arraycopy(contactRows, 0, expandedRows, 0, contactRows.length);
	    				contactRows = null;
	    				contactRows = expandedRows;
	    				expandedRows = null;

	    				boolean[][] expandedMatches = new boolean[rowCapacity][2];
	    				System.arraycopy(matchGrid, 0, expandedMatches, 0, matchGrid.length);
	    				matchGrid = null;
	    				matchGrid = expandedMatches;
	    				expandedMatches = null;

	    				boolean[] expandedNameMatches = new boolean[rowCapacity];
	    				System.arraycopy(matchRows, 0, expandedNameMatches, 0, matchRows.length);
	    				matchRows = null;
	    				matchRows = expandedNameMatches;
	    				expandedNameMatches = null;   
	    			}
	    			
	    			contactCount = contactCount + 1;//indexing by count, but adding to rowIndex
					currentContact = (Contact)contactEnumeration.nextElement();
					// Records the position in enumeration order across all lists; updateContact
					// counts items in the same order to find this contact again after sorting.
					contactRows[rowIndex][10] = Integer.toString(rowIndex);//so rows can be found when updating
					
	    			//Name
	    			if ((contactList.isSupportedField(Contact.NAME_GIVEN)) && (nameFound == false)){
	    				// Given name first, with the family name appended after a space; the NAME
	    				// parts, FORMATTED_NAME and NICKNAME below are tried only while nameFound
	    				// is still false.
	    				if(currentContact.countValues(Contact.NAME_GIVEN) != 0){
	    					contactRows[rowIndex][0] =  (currentContact.getString(Contact.NAME_GIVEN, 0));
	    				}
	    				
	    				if ((contactList.isSupportedField(Contact.NAME_FAMILY)) && (nameFound == false)
	    						&& (currentContact.countValues(Contact.NAME_FAMILY) != 0)){
	    					nameFound = true;
	    					contactRows[rowIndex][0] = new StringBuffer().append(contactRows[rowIndex][0]).
	    					append(" ").
	    					append(currentContact.getString(Contact.NAME_FAMILY, 0)).
	    					toString();
	    				}
	    				nameFound = true;
	    			}
	    				
	    			//name parts joined by spaces
	    			if(contactList.isSupportedField(Contact.NAME)){
	    					if(nameFound == false){
	    						if(currentContact.countValues(Contact.NAME) != 0){
	    							nameFound = true;
	    							nameParts = null;
	    							nameParts = (currentContact.getStringArray(Contact.NAME, 0));
	    							int fieldsPresent = nameParts.length;
	    						
	    							// Non-empty parts of the NAME array are joined with single
	    							// spaces in array order: {"Lee", "Ann", null, "", null} gives
	    							// "Lee Ann".
	    							nameBuffer.setLength(0);

	    							for(int k = 0; k < fieldsPresent; k++){//go through each field of array
    									if((nameParts[k] != null)&&(nameParts[k].length() > 0)){
	    									if(nameBuffer.length() > 0) nameBuffer.append(' ');//add space between words
	    									nameBuffer.append(nameParts[k]);
	    								}
	    							}
	    							contactRows[rowIndex][0] = nameBuffer.toString();
	    						}
	    					}
	    				
	    			}
	    				
	    			if (contactList.isSupportedField(Contact.FORMATTED_NAME)){
	    				if(nameFound == false){
	    					if(currentContact.countValues(Contact.FORMATTED_NAME) != 0){
	    						nameFound = true;
	    						contactRows[rowIndex][0] = (currentContact.getString(Contact.FORMATTED_NAME, 0));
	    					}
	    				}
	    			}
	    				
	    			if (contactList.isSupportedField(Contact.NICKNAME)){
	    				if(nameFound == false){
	    					if(currentContact.countValues(Contact.NICKNAME) != 0){
	    						nameFound = true;
	    						contactRows[rowIndex][0] = (currentContact.getString(Contact.NICKNAME, 0));
	    					}
	    				}
	    			}
	    				
	    				
	    			// Puts the placeholder in column 0 when no name source was taken.
	    			if(nameFound == false){
	    				contactRows[rowIndex][0] = notAvailableText;
	    				nameFound = false;
	    			}
	    			
	    			// Cleared so the next contact starts its name search fresh.
	    			nameFound = false;//prepare for next row
	    			
	    			//Phone
	    			if (contactList.isSupportedField(Contact.TEL)){
	    				// Each TEL value goes to the first column whose attribute it carries, in
	    				// the order mobile, home, work; a later value with the same attribute
	    				// overwrites an earlier one, and a value carrying none of them is dropped.
	    				valueCount = (currentContact.countValues(Contact.TEL));
	    				
	    				for(int k = 0; k < valueCount; k++){
	    					attrFlags = (currentContact.getAttributes(Contact.TEL,k));

	    					//PHONE_MOBILE
	    					if( contactList.isSupportedAttribute(Contact.TEL, Contact.ATTR_MOBILE)
	    							&& (attrFlags & Contact.ATTR_MOBILE) != 0){                
	    						contactRows[rowIndex][1] = (currentContact.getString(Contact.TEL, k));
	    						foundMask |= 0x01;
	    					//PHONE_HOME
	    					}else if( contactList.isSupportedAttribute(Contact.TEL, Contact.ATTR_HOME)
	    							&& (attrFlags & Contact.ATTR_HOME) != 0){    
	    						contactRows[rowIndex][2] = (currentContact.getString(Contact.TEL, k));
	    						foundMask |= 0x02;
	    					//PHONE_WORK
	    					}else if( contactList.isSupportedAttribute(Contact.TEL, Contact.ATTR_WORK)
	    							&& (attrFlags & Contact.ATTR_WORK) != 0){
	    						contactRows[rowIndex][3] = (currentContact.getString(Contact.TEL, k));
	    						foundMask |= 0x04;
	    					}
	    					 	
	    				}
	    				
	    				// Each phone column not filled for this contact gets the placeholder, so a
	    				// contact with only a work number has it in columns 1 and 2.
	    				if(((foundMask & 0x01) == 0) | ((foundMask & 0x02) == 0) | ((foundMask & 0x04) == 0)){
	    					if ((foundMask & 0x01) == 0)
	    						contactRows[rowIndex][1] = notAvailableText;
	    					if ((foundMask & 0x02) == 0)
	    						contactRows[rowIndex][2] = notAvailableText;
	    					if ((foundMask & 0x04) == 0)
	    						contactRows[rowIndex][3] = notAvailableText;
	    				}
	    					
	    				foundMask = 0;
	    			}
	    			
	    	        //Email
	    			if (contactList.isSupportedField(Contact.EMAIL)){
	    					// Only the first email value is kept; a list without email support
	    					// also stores the placeholder.
	    					if(currentContact.countValues(Contact.EMAIL) != 0){
	    						contactRows[rowIndex][4] = (currentContact.getString(Contact.EMAIL, 0));
	    					}else{
	    						contactRows[rowIndex][4] = notAvailableText;
	    					}
	    			}else{
	    				contactRows[rowIndex][4] = notAvailableText;
	    			}
	    			
	    			//Thumbnail
	    			if (contactList.isSupportedField(Contact.PHOTO)){
	    					// Only the presence of a photo is recorded, as "y"; the bytes are not
	    					// read here.
	    					if(currentContact.countValues(Contact.PHOTO) != 0){
	    						//just need to see if it exists
	    						contactRows[rowIndex][5] = "y";
	    					}else{
	    						contactRows[rowIndex][5] = notAvailableText;
	    					}
	    			}else{
	    				contactRows[rowIndex][5] = notAvailableText;
	    			}
	    			
	    			//Birthday
	    			if (contactList.isSupportedField(Contact.BIRTHDAY)){
	    					if(currentContact.countValues(Contact.BIRTHDAY) != 0){
	    						// Stored as day/month/year with a 1-based month and no zero
	    						// padding, in the default time zone: 5 March 1990 becomes
	    						// "5/3/1990", which parseDatePart can read back.
	    						lastDateMillis = (currentContact.getDate(Contact.BIRTHDAY, 0));
								date.setTime(lastDateMillis);
								calendar.setTime(date);
	    						contactRows[rowIndex][6] = (new StringBuffer()).append(calendar.get(Calendar.DAY_OF_MONTH)).append("/").append(calendar.get(Calendar.MONTH)+1).append("/").append(calendar.get(Calendar.YEAR)).toString();
	    					}else{
	    						contactRows[rowIndex][6] = notAvailableText;
	    					}
	    			}else{
	    				contactRows[rowIndex][6] = notAvailableText;
	    			}
	    			
	    			//Company
	    			if (contactList.isSupportedField(Contact.ORG)){
	    					if(currentContact.countValues(Contact.ORG) != 0){
	    						contactRows[rowIndex][7] = (currentContact.getString(Contact.ORG, 0));
	    					}else{
	    						contactRows[rowIndex][7] = notAvailableText;
	    					}
	    			}else{
	    				contactRows[rowIndex][7] = notAvailableText;
	    			}	   	
	    			
	    			//Job Title
	    			if (contactList.isSupportedField(Contact.TITLE)){
	    					if(currentContact.countValues(Contact.TITLE) != 0){
	    						contactRows[rowIndex][8] = (currentContact.getString(Contact.TITLE, 0));
	    					}else{
	    						contactRows[rowIndex][8] = notAvailableText;
	    					}
	    			}else{
	    				contactRows[rowIndex][8] = notAvailableText;
	    			}	   	
	    			
	    			//Note
	    			if (contactList.isSupportedField(Contact.NAME_PREFIX)){
	    					// Column 9 takes the first NAME_PREFIX value.
	    					if(currentContact.countValues(Contact.NAME_PREFIX) != 0){
	    						contactRows[rowIndex][9] = (currentContact.getString(Contact.NAME_PREFIX, 0));
	    					}else{
	    						contactRows[rowIndex][9] = notAvailableText;
	    					}
	    			}else{
	    				contactRows[rowIndex][9] = notAvailableText;
	    			}
	    			
	    			// After this, rowIndex equals contactCount.
	    			rowIndex++;
	    			
					//Sets search match flag for every contact found in the PIMItem element
					for(int k = contactCount-1; k < contactCount; k ++){
						// Runs once, for the row just written, marking it as matching by name and
						// by both numbers so every new contact is shown until a filter clears it.
						matchRows[k] = true;
						for(int l = 0; l < 2; l ++){
							matchGrid[k][l] = true;
						}
					}
					
	    		}//end[contacts in listloop]
	    		// Closed when its enumeration finishes; an exception instead shows error 0 and
	    		// returns false at once.
	    		contactList.close();
	    		
	    	}catch(Exception e){
	    			showError(0, e); 
	    		return false;
	    	}
	    	
			// Checked after each list; contactCount is cumulative, so it is zero only while every
			// list read so far was empty. The method then returns false, so loaded stays false and
			// accept paints the message.
			if(contactCount == 0){
				// When opened through openWith, the add row gets the focus and task 5 will move
				// into search state with the given name.
				if(!directLoad){
					addEditor.setRenderer(focusedStyle, normalAltStyle, plainFont);
					addEditor.layout(layoutWidth, plainFont.getLineHeight(), 1, 4608, 0, 0, 0, 0, -1, -1, -1);
					addEditor.arrange();
					
					TaskScheduler.schedule(this, 5, null, 0, false);
				}
				
				noContactsNode = new Node(1, noContactsChars);
				messageEditor.setItem(noContactsNode, 0);
				messageEditor.setRenderer(normalStyle, normalAltStyle, plainFont);
				messageEditor.layout(layoutWidth, selectEditor.getHeight(), 1, 4608, 0, 0, 0, 0, -1, -1, -1);
				// Ends initializing so later open and openWith calls schedule their own tasks.
				initializing = false;
				return false;
			}
    	}//end[outer pimList loop]
		
		// Makes room for one label per contact before buildRows fills them.
		if(contactCount >= itemTexts.length){
	    		Node[] expandedTexts = new Node[contactCount];
	    		System.arraycopy(itemTexts, 0, expandedTexts, 0, itemTexts.length);
	    		itemTexts = null;
	    		itemTexts = expandedTexts;
	    		expandedTexts = null;   
		}
    	   	
    	// Makes room for one view per visible row.
    	if( itemViews.length < visibleCount ){
    		TextEditor[] expandedViews = new TextEditor[visibleCount];
    		System.arraycopy(itemViews, 0, expandedViews, 0, itemViews.length);
    		itemViews = null;
    		itemViews = expandedViews;
    		expandedViews = null;   
    	} 
    	// Sorting comes before buildRows so labels and rows share the sorted order; column 10
    	// still holds the enumeration position.
    	sortRows();    	
    	buildRows();
    	nameFound = false;
    	loaded = true;

    	// Only the first load picks a starting state: list selection when opened through open, or
    	// search state through task 4 when opened through openWith.
    	if (initializing){
	    	if(directLoad){
	    		setEntryState(0);   
	    		initializing = false;
	    	}
	    	else{
	    		TaskScheduler.schedule(this, 4, null, 0, false);
	    		if(inputEditor.text.length != 0)
					softKeyBar.setItem(deleteNode, 0);
	    	}
    	} 
	
    	return true;
    }
    
	/**
	 * Labels are made for every contact and views for the first visibleCount of them, with view 0
	 * focused; itemTexts and itemViews must already be large enough.
	 */
	public void buildRows(){

		for(int i = 0; i < contactCount; i ++){

			itemTexts[i] = new Node
    		(
    				1, 
    				contactRows[i][0].toCharArray()
    		);
		}

		for(int i = 0; i < visibleCount; i ++){
			itemViews[i] = new TextEditor();	
			itemViews[i].setItem(itemTexts[i], 0);
			
			if (i != 0){
				itemViews[i].setRenderer(normalStyle, normalAltStyle, plainFont);
			}else{
				itemViews[i].setRenderer(focusedStyle, normalAltStyle, plainFont);
			}
			itemViews[i].layout(layoutWidth, plainFont.getLineHeight(), 1, 4608, 0, 0, 0, 0, -1, -1, -1);
			itemViews[i].arrange();	
		}
    		    	
	}
	
    /**
     * Returns field number part of a separator-delimited text as an integer. For "5/3/1990", part
     * 0 returns 5 at the first '/', part 1 returns 3 at the second, and part 2 returns 1990 when
     * the last character is reached. A part past the last field also returns the last field, empty
     * text returns 0, and a non-numeric field throws NumberFormatException from Integer.parseInt.
     */
    private static int parseDatePart(String dateTxt, char separator, int part){
    	int listPos = 0;
    	int fieldCount = 0;
    	
        for (int pos = 0; pos < dateTxt.length(); pos++) {
            if ( dateTxt.charAt(pos) == separator && fieldCount == part) {
            	return Integer.parseInt(dateTxt.substring(listPos, pos));
            }
            else if ( dateTxt.charAt(pos) == separator){
            	listPos = pos+1;
            	fieldCount = fieldCount + 1;
            }
            else if (dateTxt.length() - 1 == pos){
            	return Integer.parseInt(dateTxt.substring(listPos, dateTxt.length()));
             }
        }
        
        return 0;
    }
    
    /***************************************************************
	 * Method: addContact - adds a new contact to the address book
	 **************************************************************/    
   public boolean addContact(String firstName, String lastName, String nickname, String phoneMobile, String phoneHome, String phoneWork, 
    		String email, String birthday, String middleName, String company, String jobTitle, byte[] thumbNail){
    	
    	// Opens the default contact list for writing and builds one new contact from the non-null
    	// arguments. Name, nickname and photo support is checked on contactList, the list last
    	// opened by loadContacts or updateContact, and the other fields on writableList.
    	pimManager = PIM.getInstance();
    	boolean success = true;
    	
    	try{
    		writableList = (ContactList)pimManager.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
    		
    		currentContact = writableList.createContact();
    		
			// Family and given names are added as separate fields when supported; the NAME array
			// then sets nameFound, which keeps FORMATTED_NAME from being added as well.
			if((firstName != null)||(lastName != null)){
				nameFound = false;
								
				if(contactList.isSupportedField(Contact.NAME_FAMILY)){
					if((lastName != null) && (nameFound == false)){
						currentContact.addString(Contact.NAME_FAMILY, 0, lastName);
					}

				}
				
				if(contactList.isSupportedField(Contact.NAME_GIVEN)){
					if((firstName != null) && (nameFound == false)){
						currentContact.addString(Contact.NAME_GIVEN, 0, firstName);
					}
		
				}
				
				//last, first, middle
				if(contactList.isSupportedField(Contact.NAME)){
					if(nameFound == false){
						
						nameFound = true;

						// NAME array slots: 0 family, 1 given, 2 middle, the rest left null; with
						// only one name known, only its slot is filled.
						if((middleName != null) && (lastName != null) && (firstName != null)){
							String nameArray[] = new String[5];
							nameArray[0] = lastName;
							nameArray[1] = firstName;
							nameArray[2] = middleName;
					
							currentContact.addStringArray(Contact.NAME, 0, nameArray);
						}else if((lastName != null) && (firstName != null)){
							String nameArray[] = new String[5];
							nameArray[0] = lastName;
							nameArray[1] = firstName;
							
							currentContact.addStringArray(Contact.NAME, 0, nameArray);
						}else{
							String nameArray[] = new String[5];
							if(firstName != null){
								nameArray[1] = firstName;
							}else if(lastName != null) {
								nameArray[0] = lastName;
							}
									
							currentContact.addStringArray(Contact.NAME, 0, nameArray);
						}
				
					}
				}
				
				//concatenated name
				if(contactList.isSupportedField(Contact.FORMATTED_NAME)){
					// Reached only when NAME is not supported; joins middle, first and last with
					// spaces, giving "Q Ann Lee", or uses the first name alone when there is no
					// last name.
					if(nameFound == false){
						if (lastName != null){
							if (middleName != null){
								currentContact.addString(Contact.FORMATTED_NAME, 0, (new StringBuffer()).append(middleName).append(" ").append(firstName).append(" ").append(lastName).toString());
							}else{
								currentContact.addString(Contact.FORMATTED_NAME, 0, (new StringBuffer()).append(firstName).append(" ").append(lastName).toString());
							}
						}else{
							currentContact.addString(Contact.FORMATTED_NAME, 0, firstName);
						}
					}
				}
				
				nameFound = false;
			}
			
			//Nick name
			if((nickname != null) && (contactList.isSupportedField(Contact.NICKNAME))){
				currentContact.addString(Contact.NICKNAME, 0, nickname);
			}
			
	    	//Phone number(s)
			if((phoneMobile != null) && (writableList.isSupportedField(Contact.TEL))){
				if(writableList.isSupportedAttribute(Contact.TEL, Contact.ATTR_MOBILE)){
					// The attribute constant is passed as the attributes argument, so each number
					// is stored with its mobile, home or work flag; a number whose attribute the
					// list does not support is dropped.
					currentContact.addString(Contact.TEL, Contact.ATTR_MOBILE, phoneMobile);
				}
			}
			
			if((phoneHome != null) && (writableList.isSupportedField(Contact.TEL))){
				if(writableList.isSupportedAttribute(Contact.TEL, Contact.ATTR_HOME)){
					currentContact.addString(Contact.TEL, Contact.ATTR_HOME, phoneHome);
				}
			}			
			
			if((phoneWork != null) && (writableList.isSupportedField(Contact.TEL))){
				if(writableList.isSupportedAttribute(Contact.TEL, Contact.ATTR_WORK)){
					currentContact.addString(Contact.TEL, Contact.ATTR_WORK, phoneWork);
				}
			}
			
	    	//Email
			if((email != null) && (writableList.isSupportedField(Contact.EMAIL))){
				currentContact.addString(Contact.EMAIL, 0, email);
			}
			
			//Birthday
			if(birthday != null){
				// Parses day/month/year and turns the 1-based month into Calendar's 0-based one:
				// "5/3/1990" sets day 5, month 2 and year 1990, keeping the current time of day
				// from getInstance.
				calendar = java.util.Calendar.getInstance();
				date = new Date();
				calendar.set(Calendar.DAY_OF_MONTH, parseDatePart(birthday, '/', 0));
				calendar.set(Calendar.MONTH, parseDatePart(birthday, '/', 1)-1);
				calendar.set(Calendar.YEAR, parseDatePart(birthday, '/', 2));
				date = calendar.getTime();
				date.getTime();
			}
			if((birthday != null) && (writableList.isSupportedField(Contact.BIRTHDAY))){
				currentContact.addDate(Contact.BIRTHDAY, 0, date.getTime());
			}
			
			//company
			if((company != null) && (writableList.isSupportedField(Contact.ORG))){
				currentContact.addString(Contact.ORG, 0, company);
			}
			
			//job title
			if((jobTitle != null) && (writableList.isSupportedField(Contact.TITLE))){
				currentContact.addString(Contact.TITLE, 0, jobTitle);
			}
			
	    	//thumbnail
			if( (thumbNail != null) && (contactList.isSupportedField(Contact.PHOTO)) ){
				currentContact.addBinary( Contact.PHOTO, 0, thumbNail ,0 , thumbNail.length );
			}
			
			// Commit writes the contact to the list. A PIMException gives false without a message;
			// a SecurityException also shows the access-denied message.
			currentContact.commit();	
			writableList.close();
			
    	}catch(PIMException e){
    		success = false;
    	}
    	catch(SecurityException e){
    		success = false;
			showError(2, e);
    	}
    	
    	return success;
    }
    
   /***************************************************************
	 * Method: updateContact - fills in missing details of an existing contact,
	 * or adds a new one
	 **************************************************************/  
    public boolean updateContact(boolean isNewEntry, int editRowIndex, String firstName, String lastName, String nickname, String phoneMobile, String phoneHome, String phoneWork, 
    		String email, String birthday, String middleName, String company, String jobTitle, byte[] thumbNail){
    	
    	// For an existing row, column 10 maps the sorted row back to its enumeration position,
    	// then the lists are enumerated read-write in the same order as loadContacts until that
    	// position is reached. This relies on the lists holding the same contacts in the same
    	// order as at load time. Names and phone numbers are only filled in where empty; email,
    	// birthday, company, title, name prefix and photo replace the first value.
    	int rowIndex = 0;
    	
    	if(isNewEntry){
    		return addContact(firstName, lastName, nickname, phoneMobile, phoneHome, phoneWork, email, birthday, middleName, company, jobTitle, thumbNail);
    	}
    	else{
    		rowIndex = 0;
    		boolean preSet = true;
    		boolean isNameValue = true;
    		// Converts the sorted row to the position stored at load: a contact enumerated fifth
    		// but sorted first gives 4.
    		editRowIndex = Integer.parseInt(contactRows[editRowIndex][10]);
    		
    	       	try{
    	    		pimManager = PIM.getInstance();
    	    		pimListNames = pimManager.listPIMLists(PIM.CONTACT_LIST);
    	    	
    	    	}catch(Exception e){
    	   			showError(0, e);   	   			
    	    		return false;
    	    	}
    	    	
    			//loop through various address books on phone
    	    	for(int i = 0; i < pimListNames.length; i++){
    	    		try{
    					contactList = (ContactList)pimManager.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE, pimListNames[i].toString());
    					contactEnumeration = contactList.items();
    					
    	    			while(contactEnumeration.hasMoreElements()){
    	    				
    	    				// The target item is taken here; otherwise the count and the
    	    				// enumeration advance together at the end of the loop.
    	    				if(rowIndex == editRowIndex){
    	    					currentContact = (Contact)contactEnumeration.nextElement();
    	    					
    	    					//is there anything stored in the contact
    	    					isNameValue = false;
    	    					// Any supported name field with a value counts as an existing
    	    					// name, and then no name field is touched.
    	    					for(int k = 0; k < identityFields.length; k ++){
    	    						if ((contactList.isSupportedField(identityFields[k]))
    	    								&& (currentContact.countValues(identityFields[k]) != 0)){
    	    							isNameValue = true;
    	    							break;
    	    						}
    	    					}
    	    					if(isNameValue == false){//Only ask for name information if there is no other
    	    						if((contactList.isSupportedField(Contact.NAME_GIVEN)) && (nameFound == false) && (firstName != null)
    	    								&& (currentContact.countValues(Contact.NAME_GIVEN) == 0)){
    	    							currentContact.addString(Contact.NAME_GIVEN, 0, firstName);
    	    						}

    	    						if ((contactList.isSupportedField(Contact.NAME_FAMILY)) && (lastName != null)){
    	    							if (currentContact.countValues(Contact.NAME_FAMILY) == 0) {
    	    								currentContact.addString(Contact.NAME_FAMILY, 0, lastName);
    	    							}
    	    						}else if(firstName != null){
    	    							//last, first
    	    							if((contactList.isSupportedField(Contact.NAME)) && (nameFound == false)){
    	    								if(currentContact.countValues(Contact.NAME) == 0){
    	    									nameFound = true;
    	    									if (lastName != null) {
    	    										String nameArray[] = new String[5];
    	    										nameArray[0] = lastName;
    	    										nameArray[1] = firstName;
    	    										currentContact.addStringArray(Contact.NAME, 0, nameArray);
    	    									} else {
    	    										String nameArray[] = new String[5];
    	    										nameArray[1] = firstName;
    	    										currentContact.addStringArray(Contact.NAME, 0, nameArray);
    	    									}
    	    								}
    	    							}else if((contactList.isSupportedField(Contact.FORMATTED_NAME)) && (nameFound == false)
    	    									&& (currentContact.countValues(Contact.FORMATTED_NAME) == 0)){
    	    								if (lastName != null) {
    	    									currentContact.addString(Contact.FORMATTED_NAME, 0, (new StringBuffer()).append(firstName).append(" ").append(lastName).toString());
    	    								} else {
    	    									currentContact.addString(Contact.FORMATTED_NAME, 0, firstName);
    	    								}
    	    							}
    	    						}
                	    			}

    	    				//nickname
    			    			if(nickname != null){
    			    				if(contactList.isSupportedField(Contact.NICKNAME)){
    			    					if(currentContact.countValues(Contact.NICKNAME) == 0){        			    					 					
        			    					currentContact.addString(Contact.NICKNAME, 0, nickname);
        			    				}
    			    				}
    				    		}
    			    			
    			    			//mobile phone
    			    			if(phoneMobile != null){
    			    				// Each phone is added only when no existing TEL value carries
    			    				// that attribute, and preSet turns false when one is found; a
    			    				// contact that already has a mobile number keeps it and the
    			    				// new mobile is ignored.
    			    				if(contactList.isSupportedField(Contact.TEL)){
    				    				valueCount = (currentContact.countValues(Contact.TEL));
    				    				
    						    	    for(int k = 0; k < valueCount; k++){
    						    			attrFlags = (currentContact.getAttributes(Contact.TEL,k));

    						    			//PHONE_MOBILE
    						    			if( contactList.isSupportedAttribute(Contact.TEL, Contact.ATTR_MOBILE)){         
    						    				if((attrFlags & Contact.ATTR_MOBILE) != 0){       
        										    preSet = false;
    						    				    break;
    						    				}
    				    					}
    						    	    }
    						    	    
    						    	    if (preSet) {
										currentContact.addString(Contact.TEL,
												Contact.ATTR_MOBILE, phoneMobile);
									    }
    						    	    preSet = true;
    	    							
    	    						}
    			    			}
    			    			
    			    			//home phone
    			    			if(phoneHome != null){
    			    				if(contactList.isSupportedField(Contact.TEL)){
    				    				valueCount = (currentContact.countValues(Contact.TEL));
    				    				
    						    	    for(int k = 0; k < valueCount; k++){
    						    			attrFlags = (currentContact.getAttributes(Contact.TEL,k));

    						    			//PHONE_HOME
    						    			if( contactList.isSupportedAttribute(Contact.TEL, Contact.ATTR_HOME)){         
    						    				if((attrFlags & Contact.ATTR_HOME) != 0){       
        										    preSet = false;
    						    				    break;
    						    				}
    				    					}
    						    	    }
    						    	    
    						    	    if(preSet){
	    				    				currentContact.addString(Contact.TEL, Contact.ATTR_HOME, phoneHome);
	    				    			}
    						    	    preSet = true;
    	    							
    	    						}
    			    			}
    			    			
    			    			//Work Phone
    			    			if(phoneWork != null){
    			    				if(contactList.isSupportedField(Contact.TEL)){
    				    				valueCount = (currentContact.countValues(Contact.TEL));
    				    				
    						    	    for(int k = 0; k < valueCount; k++){
    						    			attrFlags = (currentContact.getAttributes(Contact.TEL,k));

    						    			//PHONE_WORK
    						    			if( contactList.isSupportedAttribute(Contact.TEL, Contact.ATTR_WORK)){         
    						    				if((attrFlags & Contact.ATTR_WORK) != 0){       
        										    preSet = false;
    						    				    break;
    						    				}
    				    					}
    						    	    }
    						    	    
    						    	    if(preSet == true){
    				    					currentContact.addString(Contact.TEL, Contact.ATTR_WORK, phoneWork);
    				    				}
    	    							
    	    						}
    			    			}
    			    			
    			    			//email
    			    			if(email != null){
    			    				
    			    				// The first email is removed and the new one added, so it
    			    				// replaces that value while other values remain.
    			    				if(contactList.isSupportedField(Contact.EMAIL)){
    			    					if((currentContact.countValues(Contact.EMAIL)) > 0){
    			    						currentContact.removeValue(Contact.EMAIL, 0);
    			    						currentContact.addString(Contact.EMAIL, 0, email);
    			    					}else if(currentContact.countValues(Contact.EMAIL) == 0){
    			        					currentContact.addString(Contact.EMAIL, 0, email);
    			    					}
    			    				}
    			    			}
    			    			
    			    			//birthday
    			    			if(birthday != null){
    			    				if(contactList.isSupportedField(Contact.BIRTHDAY)){
    			    					// Any first birthday is removed and the parsed date added,
    			    					// so the new birthday replaces it.
    			    					if((currentContact.countValues(Contact.BIRTHDAY)) > 0){
    			    						currentContact.removeValue(Contact.BIRTHDAY, 0);
    			    					}
    			    					
    	    							calendar = java.util.Calendar.getInstance();
    	    							date = new Date();
    	    							calendar.set(Calendar.DAY_OF_MONTH, parseDatePart(birthday, '/', 0));
    	    							calendar.set(Calendar.MONTH, parseDatePart(birthday, '/', 1)-1);
    	    							calendar.set(Calendar.YEAR, parseDatePart(birthday, '/', 2));
    	    							date = calendar.getTime();
    	    							currentContact.addDate(Contact.BIRTHDAY, 0, date.getTime());
    			    				}
    			    			}

    			    			//company
    			    			if(company != null){
    			    				if(contactList.isSupportedField(Contact.ORG)){
    			    					if((currentContact.countValues(Contact.ORG)) > 0){
    			    						currentContact.removeValue(Contact.ORG, 0);
    			    						currentContact.addString(Contact.ORG, 0, company);
    			    					}else if(currentContact.countValues(Contact.ORG) == 0){
    			        					currentContact.addString(Contact.ORG, 0, company);
    			    					}
    			    				}
    			    			}

    			    			//Title
    			    			if(jobTitle != null){
    			    				if(contactList.isSupportedField(Contact.TITLE)){
    			    					if((currentContact.countValues(Contact.TITLE)) > 0){
    			    						currentContact.removeValue(Contact.TITLE, 0);
    			    						currentContact.addString(Contact.TITLE, 0, jobTitle);
    			    					}else if(currentContact.countValues(Contact.TITLE) == 0){
    			        					currentContact.addString(Contact.TITLE, 0, jobTitle);
    			    					}
    			    				}
    			    			}
    			    			
    			    			//middle name
    			    			if(middleName != null){
    			    				// The middle name argument is written to NAME_PREFIX, the
    			    				// field loadContacts reads into column 9.
    			    				if(contactList.isSupportedField(Contact.NAME_PREFIX)){
    			    					if((currentContact.countValues(Contact.NAME_PREFIX)) > 0){
    			    						currentContact.removeValue(Contact.NAME_PREFIX, 0);
    			    						currentContact.addString(Contact.NAME_PREFIX, 0, middleName);
    			    					}else if(currentContact.countValues(Contact.NAME_PREFIX) == 0){
    			        					currentContact.addString(Contact.NAME_PREFIX, 0, middleName);
    			    					}
    			    				}
    			    			}
    			    			
    			    			//thumbnail
    			    			if((thumbNail != null) && (contactList.isSupportedField(Contact.PHOTO))){
    			    				if(currentContact.countValues(Contact.PHOTO) > 0){
    			    					currentContact.removeValue(Contact.PHOTO, 0);
    			    					currentContact.addBinary( Contact.PHOTO, 0, thumbNail ,0 , thumbNail.length);
       		    					}else if(currentContact.countValues(Contact.PHOTO) == 0){
    			        				currentContact.addBinary( Contact.PHOTO, 0, thumbNail ,0 , thumbNail.length);
       		    					}
       		    				}
    			    			
    			    			// Commit and close happen only for the target contact, and the
    			    			// method returns at once, so later lists are not opened.
    			    			currentContact.commit();	
    			    			contactList.close();

    		    				return true;
    	    				}
    	    				
    	    				// Counting and advancing together keeps rowIndex equal to the number
    	    				// of items passed, matching the count loadContacts stored.
    	    				rowIndex ++;
   	    					currentContact = (Contact)contactEnumeration.nextElement();

    	    			}
    	    			// Each list without the target is closed before the next is opened; if no
    	    			// list reaches the position, false is returned.
    	    			contactList.close();
    	    			
    	    		}catch(SecurityException e){
    	    			showError(2, e);
    	    			return false;
    	    		}catch(Exception e){
    	    			showError(0, e); 
    	    			return false;
    	    		}
    	    	}
    	}
    	return false;
    	
    }
    
    /**
     * Puts a message in messageEditor, which accept paints instead of the list while not loaded: 0
     * not supported, 1 no contacts, 2 access denied. Other codes keep the current message and only
     * lay it out again.
     */
    private void showError(int error, Exception e){

    	if(error == 0){
    		noContactsNode = new Node(1, notSupportedChars);
    		messageEditor.setItem(noContactsNode, 0);
    	}
    	else if(error == 1){
    		noContactsNode = new Node(1, noContactsChars);
    		messageEditor.setItem(noContactsNode, 0);
    	}
    	else if(error == 2){//permissions
    		deniedNode = new Node(1, deniedChars);
    		messageEditor.setItem(deniedNode, 0);
    	}
    	
    	messageEditor.setRenderer(focusedStyle, normalAltStyle, plainFont);
		messageEditor.layout(layoutWidth, plainFont.getLineHeight(), 1, 4608, 0, 0, 0, 0, -1, -1, -1);
		messageEditor.arrange();
		
    }
    
   /***************************************************************
	 * Method: findMatchIndex
	 **************************************************************/ 
   private int findMatchIndex(int selectedIndex){
	   
	   // Maps a position in the shown list to its row in contactRows. By name, the nth flagged row
	   // is returned: flags {true, false, true, true} and position 1 give row 2. By number, a row
	   // counts once if either number matches. Returns 0 when not loaded or when fewer rows match.
	   if(loaded){
		   if(abcMode){
			   for(int i = 0; i < matchRows.length; i ++){
				   if((matchRows[i])&&(selectedIndex == 0)){
					   return i;
				   }
				   if (matchRows[i]){
					   selectedIndex = selectedIndex - 1;
				   }
			   }
		   }else{//searching by number
			   for(int i = 0; i < contactCount; i ++){
				   for(int k = 0; k < 2; k ++){
					   if(matchGrid[i][k]){
						   // A row counts once, whichever of its numbers matched.
						   if(selectedIndex-- == 0) return i;
						   break;
					   }
				   }
			   }
		   }
	   }
	   return 0;
   }
   
	/***************************************************************
	 * Method: filterByNumber - matches the typed digits against the home and mobile numbers
	 **************************************************************/         
    public void filterByNumber(char[] numberText){    	
    	// Narrows matchGrid by comparing the typed digits with the start of each home and mobile
    	// number, then repacks the views. Flags are only cleared here; lastNumberLength is updated
    	// only when the text did not shrink, so after a deletion each shorter text resets every
    	// flag first. Requires loaded.
    	int textLength;
    	
    	if(!loaded){
    		return;
    	}
    	
    	if(numberText.length < lastNumberLength){
    		matchCount = 0;
    		
			for(int i = 0; i < contactCount; i ++){
				for(int k = 0; k < 2; k ++){
					matchGrid[i][k] = true;
				}
			}
    		
    	}else{
    		lastNumberLength = numberText.length;
    	}
    	
    	matchCount = 0;
    	// Empty text leaves every flag as it is, so refreshList shows all rows still flagged.
    	if(numberText.length != 0){
    		textLength = numberText.length;
    		int mobileLength = 0;
    		int plusOffset = 0;
    		int homeLength = 0;
    		
	    	//going through each contact
			for(int i = 0; i < contactCount; i ++){

					mobileLength = contactRows[i][1].length();
					homeLength = contactRows[i][2].length();
	    			
	    			//accounting for country code
					plusOffset = 0;
					// A leading '+' is skipped before comparing: typed "07" matches "+0712"
					// through its characters at offsets 1 and 2.
					if(contactRows[i][2].charAt(0) == '+'){
						plusOffset = 1;
					}
						
		    		for(int k = 0; k < textLength; k++){//each character in search field
		    			// Typed characters beyond the number's length are not compared, so typed
		    			// "0712" still matches a number "07"; the first mismatch clears the flag.
		    			if((k < (homeLength-plusOffset))&&(numberText[k] != contactRows[i][2].charAt(k+plusOffset))&&(matchGrid[i][0])){
		    				matchGrid[i][0] = false;
		    				break;
		    			}
		    		}
		    		
				   //accounting for country code
	    			plusOffset = 0;
					if(contactRows[i][1].charAt(0) == '+'){
						plusOffset = 1;
					}
					
					for(int k = 0; k < textLength; k++){//each character in search field
		    			if((k < (mobileLength-plusOffset))&&(numberText[k] != contactRows[i][1].charAt(k+plusOffset))&&(matchGrid[i][1])){
		    				matchGrid[i][1] = false;
		    				break;
		    			}
		    		}
					
			}//next contact
    	}
    	
    	refreshList();
    }
	/***************************************************************
	 * Method: filterByName - matches the typed text against the start of any word of the name
	 **************************************************************/         
    public void filterByName(char[] nameText){    	
    	// Narrows matchRows by checking the typed text against the start of the name and, failing
    	// that, the start of each word after a space. Requires loaded; as with numbers, a shorter
    	// text than lastNameLength resets every flag first.
    	int textLength;
    	int nameLength;
    	String matchString;
    	nameLength = 0;
    	
    	if(!loaded){
    		return;
    	}
    	
    	if(nameText.length < lastNameLength){
    		matchCount = 0;
    		
			for(int i = 0; i < contactCount; i ++){
				matchRows[i] = true;
			}
    		
    	}else{
    		lastNameLength = nameText.length;
    	}
    	
    	
    	matchCount = 0;
    	if(nameText.length != 0){
    		textLength = nameText.length;

	    	//going through each contact
			for(int i = 0; i < contactCount; i ++){

				matchString = contactRows[i][0];
				nameLength = matchString.length();
				
				// Typed "sm" against "Ann Smith": the check from 0 fails on 'a', the space at 3
				// leads to a check from 4, "sm" matches and the loop stops, keeping the flag. For
				// "Ann Lee" no word matches, so the flag is cleared when the loop reaches the last
				// character.
				if(matchesPrefix(nameLength, textLength, nameText, i, 0) == false){
				
		    		for(int k = 0; k < nameLength; k++){//each character in name
		    			// The flag is cleared on reaching the last character; a match found after
		    			// an earlier space breaks out of the loop first and keeps it.
		    			if(k == nameLength - 1){
		    				matchRows[i] = false;
		    			}
		    			
		    			
		    			if(matchString.charAt(k) == ' '){
		    				if(matchesPrefix(nameLength, textLength, nameText, i, k + 1) == true){
		    					break;
		    				}
		    			}
		    			
		    		}
				}
			}//next contact
    	}
    	
    	refreshList();
    }
    /**
     * True when the typed text fits in the name from offset and each typed character equals the
     * lowercased name character there. A mismatch counts only while the row is still flagged, so
     * for a row already cleared it returns true and the caller leaves the flag cleared.
     */
    public boolean matchesPrefix(int nameLength, int textLength, char[] nameText, int row, int offset){
    	
    	if(nameLength < (offset + textLength)){
    		return false;
    	}else{
    		// r walks the typed text while k walks the name from offset.
    		for(int k = offset, r = 0; k < textLength + offset; k++, r++){//each character in search field
    			if((k < nameLength)&&(nameText[r] != Character.toLowerCase(contactRows[row][0].charAt(k)))&&(matchRows[row])){    				
    				return false;
    			}
    		}
    		return true;
    	}
    }
    
    /**
     * Packs labels of matching rows into the top views, stopping once visibleCount are shown. With
     * three views and matches at rows 1 and 4: view 0 is reset, then given label 1; views 1 and 2
     * are reset; label 4 goes into view 1; matchCount ends at 2. With no match, view 0 shows the
     * no-matches text.
     */
    private void refreshList(){    	
    	int j = 0;
    	for(int i = 0; i < contactCount; i ++){
    		if(matchCount == visibleCount)
    			break;
       		if(!abcMode){
       			if((!matchGrid[i][0])&&(!matchGrid[i][1])&&(i < visibleCount)){
       				itemViews[i].reset();
       			}
       			else if((matchGrid[i][0])||(matchGrid[i][1])){
       				if(i < visibleCount)
       					itemViews[i].reset();
   					itemViews[j].setItem(itemTexts[i], 0);
       				j ++;
       				matchCount ++;       				
       			}
       		}else if(abcMode){
       			if((!matchRows[i])&&(i < visibleCount)){
       				itemViews[i].reset();
       			}
       			else if((matchRows[i])){
       				if(i < visibleCount)
       					itemViews[i].reset();
   					itemViews[j].setItem(itemTexts[i], 0);
       				j ++;
       				matchCount ++;
       			}
       		}
    	}
    	
    	if(matchCount == 0){
			itemViews[j].setItem(noMatchesNode, 0);
    	}
    	
    	// layoutList restyles the views and moves the selection back to the top.
    	if(loaded){
    	layoutList();
    	}
    }
    
    /**
     * Resets every scroll field to the top and selectedIndex to 0, then restyles: the add row is
     * focused in search state, otherwise view 0; every other view is drawn normal.
     */
    private void layoutList(){
		int index;
		index = 0;
		scrolled = false;
		reverseScroll = false;
		wrapPending = false;
		scrollBase = 0;
		windowSize = visibleCount;
		totalCount = contactCount;
		windowPos = 0;
		atStart = true;
		filtered = false;
		selectedIndex=0;
		
		int startIndex = 0;
		if(searchActive){
			addEditor.setRenderer(focusedStyle, normalAltStyle, plainFont);
			addEditor.layout(layoutWidth, plainFont.getLineHeight(), 1, 4608, 0, 0, 0, 0, -1, -1, -1);
			addEditor.arrange();
			startIndex = 0;
		}
		else if(searchActive == false){
			startIndex = 1;
			itemViews[0].setRenderer(focusedStyle, normalAltStyle, plainFont);
			itemViews[0].layout(layoutWidth, plainFont.getLineHeight(), 1, 4608, 0, 0, 0, 0, -1, -1, -1);
			itemViews[0].arrange();
		}

		for(int i = startIndex; i < visibleCount; i ++){
			itemViews[i].setRenderer(normalStyle, normalAltStyle, plainFont);
			itemViews[i].layout(layoutWidth, plainFont.getLineHeight(), 1, 4608, 0, 0, 0, 0, -1, -1, -1);
			itemViews[i].arrange();	
		}

		requestFocus();
    }

	/**
	 * Always reports ready.
	 */
	public boolean isReady() {
		return true;
	}    

	/***************************************************************
	 * Method: layout - sizes the screen, resolves the styles and builds the fixed rows
	 **************************************************************/
	public boolean layoutAt( int mode, int width, int height, int x, int y, int minWidth, int minHeight, boolean force )
	{
		// Records whether the size changed so the fixed rows are rebuilt on resize.
		boolean resized = !(maxWidth == width && maxHeight == height);
		maxWidth = width;
		maxHeight = height;
		// Borders are subtracted for layoutWidth and layoutHeight, then margins for the inner size
		// used when counting list rows.
		layoutWidth = width - borderLeft - borderRight;
		layoutHeight = height - borderTop - borderBottom;
		innerWidth = layoutWidth - marginLeft - marginRight;
		innerHeight = layoutHeight - marginTop - marginBottom;
		dirtyFlag = false;
		handle = MainCanvas.instance.getSessionListener();
		// pushNode here is matched by popNode at the end; the frame groups are read from the
		// handle's index slots in between.
		CacheNode frame = ResourceManager.instance.pushNode(handle);
		FrameSet listGroup = (FrameSet) frame.get(handle.indexA);
		FrameSet titleGroup = (FrameSet) frame.get(handle.indexB);
		FrameSet focusGroup = (FrameSet) frame.get(handle.indexE);
		FrameSet inputGroup = (FrameSet) frame.get(handle.indexD);
		FrameSet softKeyGroup = (FrameSet) frame.get(handle.indexF);
		SpriteFrame listPair = listGroup.frames[0];
		SpriteFrame headerPair = focusGroup.frames[0];
		SpriteFrame focusPair = focusGroup.frames[1];
		SpriteFrame softKeyPair = softKeyGroup.frames[0];
		SpriteFrame inputPair = inputGroup.frames[0];
		SpriteFrame titlePair = titleGroup.frames[0];
		plainFont = new FontRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, 2, 0);
		italicFont = new FontRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL), 0, 2, 0);
		// Each style is copied from a frame span and passed through applyResult; dirtyFlag records
		// whether any of them is a color cursor.
		normalStyle.copyFrom(listPair.firstSpan);
		frame.applyResult(normalStyle);
		dirtyFlag |= MainCanvas.isColorCursor(normalStyle);
		normalAltStyle.copyFrom(listPair.secondSpan);
		frame.applyResult(normalAltStyle);
		dirtyFlag |= MainCanvas.isColorCursor(normalAltStyle);
		focusedStyle.copyFrom(focusPair.firstSpan);
		frame.applyResult(focusedStyle);
		dirtyFlag |= MainCanvas.isColorCursor(focusedStyle);
		focusedAltStyle.copyFrom(focusPair.secondSpan);
		frame.applyResult(focusedAltStyle);
		dirtyFlag |= MainCanvas.isColorCursor(focusedAltStyle);
		headerAltStyle.copyFrom(headerPair.secondSpan);
		frame.applyResult(headerAltStyle);
		dirtyFlag |= MainCanvas.isColorCursor(headerAltStyle);
		headerStyle.copyFrom(headerPair.firstSpan);
		frame.applyResult(headerStyle);
		dirtyFlag |= MainCanvas.isColorCursor(headerStyle);
		softKeyLeft.copyFrom(softKeyPair.firstSpan);
		frame.applyResult(softKeyLeft);
		dirtyFlag |= MainCanvas.isColorCursor(softKeyLeft);
		softKeyRight.copyFrom(softKeyPair.secondSpan);
		frame.applyResult(softKeyRight);
		dirtyFlag |= MainCanvas.isColorCursor(softKeyRight);
		inputStyle.copyFrom(inputPair.firstSpan);
		frame.applyResult(inputStyle);
		dirtyFlag |= MainCanvas.isColorCursor(inputStyle);
		inputAltStyle.copyFrom(inputPair.secondSpan);
		frame.applyResult(inputAltStyle);
		dirtyFlag |= MainCanvas.isColorCursor(inputAltStyle);
		backgroundStyle.copyFrom(listPair.firstSpan);
		frame.applyResult(backgroundStyle);
		dirtyFlag |= MainCanvas.isColorCursor(backgroundStyle);
		if(needsRedraw || resized){
			// Heights of the hint, input, select and done rows add up into fixedHeight; the soft
			// key, mode and add rows are not counted.
			fixedHeight = 0;
			hintEditor = new TextEditor();
			hintNode = new Node(1, enterNameChars);
			hintEditor.setItem(hintNode, 0);
			hintEditor.setRenderer(normalStyle, normalAltStyle, plainFont);
			hintEditor.layout(layoutWidth, hintEditor.getHeight(), 1, 4608, 0, 0, 0, 0, -1, -1, -1);
			fixedHeight += hintEditor.getHeight();
			// New input editor with this widget as its host, starting on the name-entry item.
			inputEditor = new TextEditor();
			inputEditor.host = this;
			abcModeNode = new Node(8, 6);
			numModeNode = new Node(8, 2);
			inputEditor.setItem(abcModeNode, 0);
			inputEditor.setRenderer(inputStyle, inputAltStyle, plainFont);
			inputEditor.layout(layoutWidth, plainFont.getLineHeight(), 1, 4608, 0, 0, 0, 0, -1, -1, -1);
			fixedHeight += inputEditor.getHeight();
			selectEditor = new TextEditor();
			selectNode = new Node(1, selectChars);
			selectEditor.setItem(selectNode, 0);
			selectEditor.setRenderer(normalStyle, normalAltStyle, plainFont);
			selectEditor.layout(layoutWidth, selectEditor.getHeight(), 1, 4608, 0, 0, 0, 0, -1, -1, -1);
			fixedHeight += selectEditor.getHeight();
			doneEditor = new TextEditor();
			doneNode = new Node(1, doneChars);
			doneEditor.setItem(doneNode, 0);
			doneEditor.setRenderer(softKeyLeft, softKeyRight, plainFont);
			doneEditor.layout(layoutWidth, selectEditor.getHeight(), 1, 8704, 0, 0, 0, 0, -1, -1, -1);
			softKeyBar = new TextEditor();
			deleteNode = new Node(1, deleteChars);
			backNode = new Node(1, backChars);
			softKeyBar.setItem(backNode, 0);
			softKeyBar.setRenderer(softKeyLeft, softKeyRight, plainFont);
			// The soft key label is sized to the pixel width of the delete text, measured by
			// measureChars.
			softKeyBar.layout(measureChars(deleteChars, plainFont), softKeyBar.getHeight(), 1, 10240, 0, 0, 0, 0, -1, -1, -1);
			fixedHeight += doneEditor.getHeight();
			abcLabelNode = new Node(1, abcModeChars);
			numLabelNode = new Node(1, numModeChars);
			modeEditor = new TextEditor();
			modeEditor.setItem(abcLabelNode, 0);
			modeEditor.setRenderer(softKeyLeft, softKeyRight, italicFont);
			// The mode label is sized to the width of the number-mode text in the italic font.
			modeEditor.layout(measureChars(numModeChars, italicFont), modeEditor.getHeight(), 1, 8704, 0, 0, 0, 0, -1, -1, -1);
			addEditor = new TextEditor();
			addLabel = new Node(1, addContactChars);
			addEditor.setItem(addLabel, 0);
			addEditor.setRenderer(normalStyle, normalAltStyle, plainFont);
			addEditor.layout(layoutWidth, addEditor.getHeight(), 1, 4608, 0, 0, 0, 0, -1, -1, -1);
			noMatchesNode = new Node(1, noMatchesChars);
			deniedNode = new Node(1, deniedChars);
			noContactsNode = new Node(1, noContactsChars);
			// Only needsRedraw schedules a load; a resize alone rebuilds the rows without
			// reloading.
			if(needsRedraw){
				TaskScheduler.schedule(this, 1, null, 0, false);
				needsRedraw = false;
			}
		}
		ResourceManager.instance.popNode(handle);
		return false;
	}

	/**
	 * Paints top-down: background, hint, input and select rows, then either the add row and
	 * visible list rows or the message, then the done and soft key labels along the bottom and the
	 * mode label at the top right. Returns true.
	 */
	public boolean accept( Object target, int x, int y, boolean now )
	{        
		Graphics g = (Graphics)target;
		x += borderLeft;
		y += borderTop;
		
		// The background covers the whole area including borders; in search state the inner area
		// is filled with the normal style on top of it.
		MainCanvas.instance.fillCursorRect(g, backgroundStyle, x-borderLeft, y-borderTop, maxWidth, maxHeight);
		if(searchActive){
			MainCanvas.instance.fillCursorRect(g, normalStyle, x, y, maxWidth-borderLeft-borderRight, maxHeight-borderTop-borderBottom);
		}
			 
		hintEditor.paint(target, x, y, active);	
		y += hintEditor.getHeight();
        	
		inputEditor.paint(target, x, y, active);
		y += inputEditor.getHeight();
		
		selectEditor.paint(target, x, y, active);
		y += selectEditor.getHeight();		
		
		// List rows are painted only after a successful load; otherwise messageEditor shows the
		// reason.
		if((pimSupported)&&(loaded)){
			if(searchActive){
				addEditor.paint(target, x, y, active);
				y += addEditor.getHeight();
			}
			for(int i = 0; i < visibleCount; i ++){//total number of items visible
				itemViews[i].paint(target, x, y, active);
				y += itemViews[i].getHeight();
			}
		}else{
			messageEditor.paint(target, x, y, active);
		}
		
		// In search state without a load, the add row is painted where the message starts, since y
		// was not advanced past the message.
		if ((searchActive) && (!loaded)){
			addEditor.paint(target, x, y, active);
			y += addEditor.getHeight();
		}
		
		// Bottom labels sit at layoutHeight minus the done row's height; the soft key bar is
		// right-aligned by its own width.
		doneEditor.paint(target, x, layoutHeight - doneEditor.getHeight(), active);		
		softKeyBar.paint(target, layoutWidth - softKeyBar.getWidth(), layoutHeight - doneEditor.getHeight(), active);
		modeEditor.paint(target, layoutWidth - modeEditor.getWidth(), 0, active);
	
		return true;

	}
	
	/**
	 * Lets Widget read the attributes and returns null.
	 */
	public Dimensions readAttributes(int primaryKeyId, Table sourceTable) {
		
		super.readAttributes(primaryKeyId, sourceTable);
		
		new Node();
				
		return null;
	}
        
	/***************************************************************
	 * Method: handleEvent - the main keyed-event processing code
	 **************************************************************/
	public boolean handleEvent( int eventType, int event )
	{
		// All keys are ignored until task 1 has run.
		if ( loadPending == true )
			return false;
						
		// applyStyleAt sees the event first; when it returns true, handleEvent returns at once.
		if( applyStyleAt( eventType ) == true )
		{
			return true;
		}

		switch( eventType )
		{
		// Event types 0 and 1 finish with the current selection.
		case 0:
		case 1:
			finish( false );
			return false;
		// With text in the input this leaves the switch for the delete handling below; with empty
		// input it cancels.
		case 2://back when the input is empty, otherwise delete
			if(inputEditor.text.length != 0){
				break;
			}
			finish( true );
			return false;
		// Up moves the selection back; in search state one contact is enough, otherwise at least
		// two are needed.
		case 6:
			if((searchActive)&&(contactCount > 0)){
				selectedIndex = selectedIndex - 1;
				moveSelection(selectedIndex, 1);
			}
			else if(contactCount > 1){
				selectedIndex = selectedIndex - 1;
				moveSelection(selectedIndex, 1);
			}
				
			requestFocus();
			return false;	 
		case 7:			
			// With the add row focused, down passes the current index, so moveSelection moves the
			// focus onto the first contact without advancing.
			if((searchActive)&&(addAtTop == true)){
				moveSelection(selectedIndex, 0);
			}else if((searchActive)&&(contactCount > 0)){
				selectedIndex = selectedIndex + 1;
				moveSelection(selectedIndex, 0);
			}else if(contactCount > 1){
				selectedIndex = selectedIndex + 1;
				moveSelection(selectedIndex, 0);
			}
				
			requestFocus();
			return false;
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
			// Character keys go to the input editor. Number mode filters at once with task 8; name
			// mode schedules task 3 with a 100 delay and the true flag, and task 3 unschedules
			// itself after filtering.
			inputEditor.handleKey( eventType, event );	
			softKeyBar.setItem(deleteNode, 0);
			if(abcMode == false){
				TaskScheduler.schedule(this, 8, null, 0, false);
			}else{
				TaskScheduler.schedule(this, 3, null, 100, true);
			}
			return false;
		case 19://switch between name and number entry	
			toggleEntryMode();
			return false;
		// Type 20 is delete and leaves the switch for the delete handling below.
		case 20:
			break;
		// Other event types are ignored.
		default:
			return false;
		}

		//delete a character and filter again
		if(inputEditor.handleKey( 20, event )){
			// When handleKey(20) returns true, the list is filtered again with the task for the
			// current mode.
			if(abcMode == false){
				TaskScheduler.schedule(this, 8, null, 0, false);
			}else{
				TaskScheduler.schedule(this, 3, null, 0, false);
			}
		}
		// Empty input brings back the back label, matching the cancel on empty input.
		if(inputEditor.text.length == 0){
			softKeyBar.setItem(backNode, 0);
		}

		return false;
	}
	
    /**
     * Switches between name and number entry: the mode label, prompt and input item change, and
     * the input is emptied through clearInput and reset. Task 6 sets abcMode to false first so
     * this lands in name mode.
     */
    private void toggleEntryMode(){
    	
    	if(abcMode){//switching to numMode
    		abcMode = false;
			
			// The mode label is laid out to the new text's width before the new node is set.
			modeEditor.layout(measureChars(numModeChars, italicFont), modeEditor.getHeight(), 1, 8704, 0, 0, 0, 0, -1, -1, -1);
    		modeEditor.setItem(numLabelNode, 0);
    		
    		hintNode.value = enterNumberChars;
    		hintEditor.setItem(hintNode, 0);
			
			text = null;
			inputEditor.clearInput();      	
	    	inputEditor.reset();
	    	inputEditor.setItem(numModeNode, 0);
	    	
    	}else{//switching abcMode
    		abcMode = true;
    		    		
    		modeEditor.layout(measureChars(abcModeChars, italicFont), modeEditor.getHeight(), 1, 8704, 0, 0, 0, 0, -1, -1, -1);
    		modeEditor.setItem(abcLabelNode, 0);
    		
    		hintNode.value = enterNameChars;
    		hintEditor.setItem(hintNode, 0);
			
			text = null;
			inputEditor.clearInput();      	
	    	inputEditor.reset();
	    	inputEditor.setItem(abcModeNode, 0);
	    	
    	}
    }
 
    /***************************************************************
	 * Method: moveSelection - moves the selection bar, scrolling the list window as needed
	 **************************************************************/    
    private void moveSelection(int index, int direction){
    	
    	// Does nothing unless loaded, with search state or more than one contact, and with empty
    	// input, more than one match or search state.
    	if(((inputEditor.text.length == 0)||(matchCount > 1)||(searchActive))&&((contactCount > 1)||(searchActive))&&(loaded)){
    	}else{
    		return;
    	}
    	
    	// Typed text makes the window run over the matches only; no match leaves nothing to move
    	// through.
    	if(inputEditor.text.length != 0){//moving through the filtered matches

    		filtered = true;
    		windowSize = matchCount;
    		totalCount = matchCount;
    		if (windowSize == 0)// blank filtered search
                return;
    	}
    	else{//search empty
    		filtered = false;
    		windowSize = visibleCount;
    		totalCount = contactCount;
    	}
    	
		if(direction == 0){			
			// Past the last item the selection wraps to the top: the add row regains the focus in
			// search state, otherwise view 0 does, and the last view of the window loses it.
			if(index >= totalCount){//wrap back to the top
				selectedIndex = 0;
				scrollBase = 0;
				windowPos = 0;
				atStart = true;
				scrolled = false;
				scrollTo(selectedIndex, false);
				
				addAtTop = true;
				if(searchActive){
					addEditor.setRenderer(focusedStyle, normalAltStyle, plainFont);
					isNewEntry = true;
				}else{
					itemViews[selectedIndex].setRenderer(focusedStyle, normalAltStyle, plainFont);
					itemViews[selectedIndex].layout(layoutWidth, plainFont.getLineHeight(), 1, 4608, 0, 0, 0, 0, -1, -1, -1);
					itemViews[selectedIndex].arrange();
				}
				itemViews[windowSize-1].setRenderer(normalStyle, normalAltStyle, plainFont);
				itemViews[windowSize-1].layout(layoutWidth, plainFont.getLineHeight(), 1, 4608, 0, 0, 0, 0, -1, -1, -1);
				itemViews[windowSize-1].arrange();
				return;
			}
			
			// Passing the bottom of the window shifts it down one: with windowSize 4, scrollBase 0
			// and index 4, scrollTo fills the views with labels 1 to 4 and scrollBase becomes 1,
			// keeping the highlight on the last view.
			if(index - scrollBase > windowSize-1){//need to scroll list and increment base
				scrolled = true;

				scrollTo(index, true);
				scrollBase ++;
			}
			// Without a scroll the highlight moves inside the window from index−1 to index; from
			// the add row it moves to view 0 instead.
			if(scrolled == false){

				//going into contacts from the add row
				if((searchActive)&&(addAtTop)){
					addEditor.setRenderer(normalStyle, normalAltStyle, plainFont);
					itemViews[0].setRenderer(focusedStyle, normalAltStyle, plainFont);
					addAtTop = false;
					isNewEntry = false;
					
				}
				else{
					if(searchActive){
						addEditor.setRenderer(normalStyle, normalAltStyle, plainFont);						
						isNewEntry = false;
					}
					
					windowPos++;
					
					//select current index
					itemViews[index - scrollBase].setRenderer(focusedStyle, normalAltStyle, plainFont);
					itemViews[index - scrollBase].layout(layoutWidth, plainFont.getLineHeight(), 1, 4608, 0, 0, 0, 0, -1, -1, -1);
					itemViews[index - scrollBase].arrange();
					
					//go up one from selected index
					if(index != 0){
						// The previous row is the one above, or for index 0 the last view of the
						// window.
						index = index - 1;
					}
					else{
						index = windowSize - 1;
					}
					
					//unselect the previous selection
					itemViews[index - scrollBase].setRenderer(normalStyle, normalAltStyle, plainFont);
					itemViews[index - scrollBase].layout(layoutWidth, plainFont.getLineHeight(), 1, 4608, 0, 0, 0, 0, -1, -1, -1);
					itemViews[index - scrollBase].arrange();
				}
				
			}
		
		}else if(direction == 1){					
			// Going up past the first contact in search state moves the focus to the add row;
			// going up from the add row clears addAtTop, so the next block wraps to the end of the
			// list.
			if((searchActive)&&(index < 0)){
				if((searchActive)&&(addAtTop)){//leave the add row
					addEditor.setRenderer(normalStyle, normalAltStyle, plainFont);
					isNewEntry = false;
					addAtTop = false;
				}
				else{
					if(index == -1){//move from the top row to the add row
						addEditor.setRenderer(focusedStyle, normalAltStyle, plainFont);						
						isNewEntry = true;
						itemViews[0].setRenderer(normalStyle, normalAltStyle, plainFont);
						itemViews[0].layout(layoutWidth, plainFont.getLineHeight(), 1, 4608, 0, 0, 0, 0, -1, -1, -1);
						itemViews[0].arrange();
						addAtTop = true;
					}

				}	
			}
			
			if(index < 0){//index has dropped below 0
				
				// The focus stays on the add row; the selection and window are reset to the top.
				if((searchActive)&&(addAtTop)){
					//add row is selected, return to starting position
					int windowStart = totalCount - windowSize;
					selectedIndex = 0;
					scrollBase = 0;
					windowPos = 0;
					atStart = false;
					wrapPending = false;
					reverseScroll = true;
					return;

				}
				if(searchActive){
					addEditor.setRenderer(normalStyle, normalAltStyle, plainFont);
					isNewEntry = false;
				}
				
				
				// Wraps to the end: the last view takes the focus and the window shows the last
				// windowSize items. With 10 items and a window of 4, labels 6 to 9 are shown and
				// selectedIndex becomes 9.
				itemViews[0].setRenderer(normalStyle, normalAltStyle, plainFont);
				itemViews[0].layout(layoutWidth, plainFont.getLineHeight(), 1, 4608, 0, 0, 0, 0, -1, -1, -1);
				itemViews[0].arrange();
				itemViews[windowSize - 1].setRenderer(focusedStyle, normalAltStyle, plainFont);
				itemViews[windowSize - 1].layout(layoutWidth, plainFont.getLineHeight(), 1, 4608, 0, 0, 0, 0, -1, -1, -1);
				itemViews[windowSize - 1].arrange();
				
				int windowStart = totalCount - windowSize;//get to the end
				selectedIndex = totalCount - 1;
				scrollBase = windowStart;
				windowPos = windowSize - 1;
				atStart = false;
				wrapPending = false;
				reverseScroll = true;
				scrollTo(windowStart, false);
				return;
			}
			
			// Clearing scrolled lets a later down step move the highlight instead of skipping it.
			if((scrolled)&&(index < totalCount)){
				scrolled = false;
			}
			
			// Reverse mode starts when the window has been scrolled down from the top or the
			// highlight is below the first view, and is switched off when index lies above the
			// window's last view.
			if(((scrollBase > 0)&&(atStart))||(windowPos != 0)){//need to scroll list and decrement base
				reverseScroll = true;
			}else if(index - scrollBase < windowSize - 1){
				reverseScroll = false;
			}

			if(reverseScroll){
				
				// The first reverse step after scrolling down puts the highlight on the
				// second-to-last view and sets wrapPending; later steps move it up one view.
				if((scrollBase > 0)&&(atStart)){
					windowPos = windowSize - 2;//so wrap happens after scroll
					wrapPending = true;
					atStart = false;
				}
				else
					windowPos--;
					
				// Focuses view windowPos and unfocuses the view below it, leaving windowPos on the
				// focused view.
				itemViews[windowPos].setRenderer(focusedStyle, normalAltStyle, plainFont);
				itemViews[windowPos].layout(layoutWidth, plainFont.getLineHeight(), 1, 4608, 0, 0, 0, 0, -1, -1, -1);
				itemViews[windowPos].arrange();
		
				windowPos++;
				itemViews[windowPos].setRenderer(normalStyle, normalAltStyle, plainFont);
				itemViews[windowPos].layout(layoutWidth, plainFont.getLineHeight(), 1, 4608, 0, 0, 0, 0, -1, -1, -1);
				itemViews[windowPos].arrange();

				windowPos--;
				if(windowPos == 0)
					wrapPending = false;
			}
			// When the highlight reaches the top view with wrapPending set, scrollTo is called for
			// position 0 and reverse mode ends.
			if((windowPos == 0)&&(wrapPending)){
				scrollTo(windowPos, false);
				reverseScroll = false;
			}
			else if(reverseScroll == false){

				// With the window not scrolled, the highlight moves from index+1 to index; with it
				// scrolled, the window shifts up one label instead.
				if(scrollBase == 0){
					itemViews[index].setRenderer(focusedStyle, normalAltStyle, plainFont);
					itemViews[index].layout(layoutWidth, plainFont.getLineHeight(), 1, 4608, 0, 0, 0, 0, -1, -1, -1);
					itemViews[index].arrange();
		
					index = index + 1;
					itemViews[index].setRenderer(normalStyle, normalAltStyle, plainFont);
					itemViews[index].layout(layoutWidth, plainFont.getLineHeight(), 1, 4608, 0, 0, 0, 0, -1, -1, -1);
					itemViews[index].arrange();

					index = index - 1;

				}else{
					scrollBase = scrollBase - 1;
					scrollTo(scrollBase, false);
				}
				
			}
			
		}
		
 	}
    
    /**
     * Sums the font's width of each character: three characters of 6 pixels give 18.
     */
    private int measureChars(char[] chars, FontRenderer font){
		int pixelCount = 0;

			for(int i = 0; i < chars.length; i++){
				pixelCount = pixelCount + font.charWidth(chars[i]);
			}
		return pixelCount;
	}
	/***************************************************************
	 * Method sortRows - orders the rows by name
	 **************************************************************/
    private void sortRows(){    	     
    	// Bubble sort on the lowercased name, repeated until a pass makes no swap; "bob", "Al",
    	// "cy" swaps once in the first pass and the second pass ends it. Whole 11-column rows are
    	// swapped, so numbers and the stored position move with the name. matchRows and matchGrid
    	// are not swapped; loadContacts has just set every loaded row's flags to true.
    	String[][]  rowBuffer = new String[1][11];
		boolean swap = true;// init to TRUE, so we execute bubble at least once
		while (swap)
		{
		    swap = false;            
		    for (int count = 0; count < contactCount - 1; count++)
		    {
		    	// compareTo orders by character code after lowercasing, so "Al" and "al" compare
		    	// equal and keep their order.
		    	if ((contactRows[count][0].toLowerCase()).compareTo((contactRows[count + 1][0].toLowerCase())) > 0)
		        
		        {
		        	
		        	//get the greaterThan element
		        	for(int i = 0; i < 11; i ++){
		        		rowBuffer[0][i] = contactRows[count][i];
		        	}
		        	
		        	//swap the two rows
		        	for(int i = 0; i < 11; i ++){
		        		contactRows[count][i] = contactRows[count + 1][i];
		        		contactRows[count + 1][i] = rowBuffer[0][i];
		        	}

		            swap = true;
		         }
		     }
		}//End While   
	}

	/**
	 * bottom true loads the window ending at index: index 7 with windowSize 4 sets labels 4 to 7
	 * into views 0 to 3. bottom false loads the window starting at index, except when filtered:
	 * then no labels move, view matchCount−1 gains the focus and view index loses it.
	 */
	private void scrollTo(int index, boolean bottom){

		if(bottom){
			windowStart = index - windowSize + 1;
			loadIndex = 0;
			for(int i = windowStart; i < windowSize + windowStart; i ++){
				itemViews[loadIndex].setItem(itemTexts[i], 0);
				loadIndex ++;
			}			
		}
		else if (bottom == false){

			if(filtered){
				itemViews[matchCount - 1].setRenderer(focusedStyle, normalAltStyle, plainFont);
				itemViews[matchCount - 1].layout(layoutWidth, plainFont.getLineHeight(), 1, 4608, 0, 0, 0, 0, -1, -1, -1);
				itemViews[matchCount - 1].arrange();
				itemViews[index].setRenderer(normalStyle, normalAltStyle, plainFont);
				itemViews[index].layout(layoutWidth, plainFont.getLineHeight(), 1, 4608, 0, 0, 0, 0, -1, -1, -1);
				itemViews[index].arrange();
			}else{
				windowStart = index;
				loadIndex = 0;
				for(int i = windowStart; i < windowSize + windowStart; i ++){
					itemViews[loadIndex].setItem(itemTexts[i], 0);
					loadIndex ++;
				}
				
			}
		}
	}
	
	/***************************************************************
	 * Method: onIdle - runs the scheduled tasks of this screen
	 **************************************************************/
	public void onIdle( int eventId, Object eventData )
	{
		// The loading text is emitted before every task, and flush runs after every task.
		MainCanvas.instance.emitString(loadingText);
	    	
		switch(eventId){
		
		// Task 1 loads when PIM is present; loadPending is cleared either way so keys are handled
		// afterwards.
		case 1://load the contacts
			
			if(pimSupported){
				loaded = loadContacts();
			}
			loadPending = false;
			
			// Load failures with PIM present have already set their message in loadContacts.
			if(loaded == false || pimSupported == false){

				if(pimSupported == false){
					//show error message
					noContactsNode = new Node(1, notSupportedChars);
					messageEditor.setItem(noContactsNode, 0);					
					messageEditor.setRenderer(normalStyle, normalAltStyle, plainFont);
					messageEditor.layout(layoutWidth, selectEditor.getHeight(), 1, 4608, 0, 0, 0, 0, -1, -1, -1);
				}
				else if(loaded == false){
					//these errors are handled in loadContacts()
				}
			}
    		
	        // If search state is already set, task 4 runs inline to fill in the search text.
	        if(entryState == 1)
	        	onIdle(4, null);
	        
			break;
			
		// Task 2 saves contactArgs and the photo as a new contact or into the selected row, and
		// reports the outcome.
		case 2://save the contact
	    	if(updateContact( isNewEntry, findMatchIndex(selectedIndex), 
					contactArgs[1], 
					contactArgs[2],
					contactArgs[3],
					contactArgs[4],
					contactArgs[5],
					contactArgs[6],
					contactArgs[7],
					contactArgs[8],
					contactArgs[9],
					contactArgs[10],
					contactArgs[11],
					thumbnailBytes)){
				
				MainCanvas.instance.emitChars(contactAddedChars, false, false);				
			}else{
				MainCanvas.instance.emitChars(contactNotAddedChars, false, false);
			}
			
			break;
			
		// Task 6 resets to name entry and refilters with the emptied input.
		case 6://restore name entry
			
			setEntryState(0);
			abcMode = false;
	    	toggleEntryMode();
			
			filterByName(inputEditor.text);
			
			break;
		
		// Task 3 filters only when the editor marked its text as changed, then unschedules itself
		// so the repeat stops.
		case 3://filter by the typed name
			
			if(inputEditor.dirty)
			{
	            filterByName( inputEditor.text );
	            inputEditor.dirty = false;
	            TaskScheduler.unschedule(this, 3);
	        }

			break;
		
		// Task 4 enters search state with contactArgs[1], lowercased, as the input and filters by
		// it; it also ends initializing.
		case 4://put the contact name into the search field
			
			setEntryState(1);
			
			inputEditor.text = contactArgs[1].toLowerCase().toCharArray();
			inputEditor.typedBuffer.setLength(0);
			inputEditor.typedBuffer.append(inputEditor.text);
			inputEditor.charIndex = (inputEditor.typedBuffer.length() - 1);
			
			initializing = false;
			filterByName(inputEditor.text);
			
			if(inputEditor.text.length != 0)
				softKeyBar.setItem(deleteNode, 0);
				
			break;

		// Task 5 does the same for an empty address book and sets the not-supported text in
		// messageEditor.
		case 5://no contacts: put the contact name into the search field
			
			setEntryState(1);
			
			inputEditor.text = contactArgs[1].toLowerCase().toCharArray();
			
			softKeyBar.setItem(deleteNode, 0);
			
			inputEditor.typedBuffer.setLength(0);
			inputEditor.typedBuffer.append(inputEditor.text);
			inputEditor.charIndex = (inputEditor.typedBuffer.length() - 1);
			
			initializing = false;
			filterByName(inputEditor.text);
			
			noContactsNode = new Node(1, notSupportedChars);
			messageEditor.setItem(noContactsNode, 0);

			break;
			
		// Task 7 handles a later openWith: enters search state, filters with the text set there,
		// and focuses the add row so saving creates a new contact.
		case 7://reopened to add a contact
			
			setEntryState(1);
			filterByName(inputEditor.text);
			
			inputEditor.typedBuffer.setLength(0);
			inputEditor.typedBuffer.append(inputEditor.text);
			inputEditor.charIndex = (inputEditor.typedBuffer.length() - 1);
			
			if(inputEditor.text.length != 0)
				softKeyBar.setItem(deleteNode, 0);
			
			directLoad = false;
			addAtTop = true;
			isNewEntry = true;
			
			if(!loaded){
				addEditor.setRenderer(focusedStyle, normalAltStyle, plainFont);
				addEditor.layout(layoutWidth, plainFont.getLineHeight(), 1, 4608, 0, 0, 0, 0, -1, -1, -1);
				addEditor.arrange();
			}
			
			break;
			
		// Task 8 filters by the typed digits.
		case 8://filter by the typed number
			filterByNumber(inputEditor.text);
			break;
			
		// Task 9 exports with eventData as the user id.
		case 9://export the contacts
			exportToFile((String) eventData);
	    	break;	

		}

        MainCanvas.instance.flush();
		
	}

	public void prepareExport( String userId, Widget userCallback, Node statusNode, int tabIndex, char[] label )
	{		
		// Keeps the widget and node to report to, then schedules task 9 so the file is written in
		// the idle task.
		this.resultWidget = userCallback;
		this.statusNode = statusNode;
		this.tabIndex = tabIndex;
		this.labelChars = label;
		TaskScheduler.schedule(this, 9, userId, 0, false);
	}
	
	/**
	 * Writes the XML export to the path from getExportPath, replacing any existing file, registers
	 * the file with DocumentSession under the stored tab index and label, and puts the record
	 * count and the ready text into statusNode. Any exception shows the operation-failed message;
	 * the streams and connection are closed in finally.
	 */
	private void exportToFile(String userId){
		String exportFilePath = getExportPath();
		if( exportFilePath == null )
			MainCanvas.instance.emitChars( operationFailedChars, false, false );
		else
		{
			
	    	FileConnection exportFile = null;
	    	OutputStream fp = null;
	    	PrintStream ps = null;
	    	
	    	try{
	    			    		    		
	    		exportFile = (FileConnection) Connector.open(exportFilePath, Connector.READ_WRITE);
	    		// An existing file is deleted and created again so no old content remains after
	    		// the new document.
	    		if (exportFile.exists())  {  	    		
		    		exportFile.delete();
	    		}
	    		
	    		exportFile.create();
		    	fp = exportFile.openOutputStream();
		    	
		    	if( fp != null )
		    	{
		    		ps = new PrintStream( fp );
		    		int recordCount = writeContacts( userId, ps );
		    		DocumentSession.instance.registerResource( tabIndex, labelChars, exportFilePath );
		    		
		    		if( statusNode != null && resultWidget != null )
		    		{
		    			statusNode.hash = 1;
		    			// The status text starts with the count: 12 contacts give "12 " followed
		    			// by the ready text.
		    			statusNode.value = (recordCount + " " + exportDoneText).toCharArray();
	    				resultWidget.refocus();
		    		}
		    	}

        	} catch( Exception e ) {
        		MainCanvas.instance.emitChars( operationFailedChars, false, false );
        	} finally {
        		// Each close has its own try so a failing close does not skip the others.
        		if( ps != null ) {
        			try { ps.close(); } catch( Exception e ) {}
        			ps = null;
        		}
        		if( fp != null ) {
        			try { fp.close(); } catch( Exception e ) {}
        			fp = null;
        		}
        		if( exportFile != null ) {
        			try { exportFile.close(); } catch( Exception e ) {}
        			exportFile = null;
        		}
        	}
		}
	}
	
	/**
	 * Counts contacts in a first pass over all lists so progress can be a percentage, then writes
	 * the document in a second pass and returns the count.
	 */
	private static int writeContacts( String userId, PrintStream ps ) throws PIMException
	{
		PIM pimManager = PIM.getInstance();
		String[] pimListNames = pimManager.listPIMLists(PIM.CONTACT_LIST);

        // With no contact lists nothing is written and 0 is returned, leaving the file empty.
        if (pimListNames == null || pimListNames.length == 0)
        		return 0;

        ContactList[] pimLists = new ContactList[pimListNames.length];
        for (int i = 0; i < pimListNames.length; i++)
        		pimLists[i] = (ContactList) pimManager.openPIMList(PIM.CONTACT_LIST,
                			PIM.READ_ONLY, pimListNames[i]);
        
        int count = 0;
        for (int p = 0; p < pimLists.length; p++)
        {
        		Enumeration items = pimLists[p].items();

        		while (items.hasMoreElements())
        		{
        			items.nextElement();
        			count++;
        		}
        }
        
        // Progress runs from 0 to write_count × 100 / count, so after 3 of 8 contacts it is 37;
        // count is non-zero whenever a contact is written.
        MainCanvas.instance.setProgress(0);

        ps.print("<Contacts xmlns=\"http://schemas.example/WaveSchemas/Contacts.xsd\">\n");
        ps.print("<Credentials>");
        writeElement("WaveUserId", userId, ps);
        ps.print("</Credentials>\n");
        ps.print("<Context>");
        // The session key bytes are decoded with the default charset into the NodeURI element;
        // null leaves the element out.
        byte[] pageBytes = DocumentSession.instance.mainkey;
        String nodeURI = (pageBytes != null) ? new String(pageBytes) : null;
        writeElement("NodeURI", nodeURI, ps);
        ps.print("</Context>\n");
        ps.print("<ContactList>\n");
        
        int write_count = 0;
        for (int p = 0; p < pimLists.length; p++)
        {
        		Enumeration items = pimLists[p].items();
            while (items.hasMoreElements())
            {
            		Contact contact = (Contact) items.nextElement();
            		writeContact(contact, pimLists[p], ps);
            		write_count++;
            		MainCanvas.instance.setProgress(write_count * 100 / count);
            }
        }
        ps.print("</ContactList>\n");
        ps.print("</Contacts>");
        ps.flush();
        // Lists are closed after the closing tags are written.
        for (int p = 0; p < pimLists.length; p++)
        		pimLists[p].close();
                
        return count;
    }

    /**
     * Writes one contact element: given and family names from the NAME array, nickname, the NAME
     * array's prefix slot as Title, phone numbers, email, birthday, company, job title and photo,
     * each only when present.
     */
    private static void writeContact(Contact contact, ContactList list, PrintStream ps)
    {
    		ps.print("<Contact>\n");
    		String[] name = null;
    		if (list.isSupportedField(Contact.NAME) && contact.countValues(Contact.NAME) > 0)
    		{
    			name = contact.getStringArray(Contact.NAME, 0);
    			if (name != null)
    			{
    				// The NAME array is indexed by the JSR 75 slot constants, each checked against
    				// the array length first.
    				if (Contact.NAME_GIVEN < name.length)
    	                writeElement("GivenName", name[Contact.NAME_GIVEN], ps);
    				if (Contact.NAME_FAMILY < name.length)
    	                writeElement("FamilyName", name[Contact.NAME_FAMILY], ps);
    			}
    		}
    		if (list.isSupportedField(Contact.NICKNAME) && contact.countValues(Contact.NICKNAME) > 0)
            writeElement("Nickname", contact.getString(Contact.NICKNAME, 0), ps);
    		if (name != null)
    		{
    			if (Contact.NAME_PREFIX < name.length)
    				writeElement("Title", name[Contact.NAME_PREFIX], ps);
    		}
    		
    	    // Three passes over the TEL values write all mobile, then home, then work numbers; a
    	    // value carrying two of these flags appears under both.
    	    int count = contact.countValues(Contact.TEL);
        for (int i = 0; i < count; i++)
        {
        		if (list.isSupportedAttribute(Contact.TEL, Contact.ATTR_MOBILE)
        			&& (contact.getAttributes(Contact.TEL, i) & Contact.ATTR_MOBILE) != 0)
    	        writeElement("MobileTel", contact.getString(Contact.TEL, i), ps);
        }
        for (int i = 0; i < count; i++)
        {
        		if (list.isSupportedAttribute(Contact.TEL, Contact.ATTR_HOME)
        			&& (contact.getAttributes(Contact.TEL, i) & Contact.ATTR_HOME) != 0)
    	        writeElement("HomeTel", contact.getString(Contact.TEL, i), ps);
        }
        for (int i = 0; i < count; i++)
        {
        		if (list.isSupportedAttribute(Contact.TEL, Contact.ATTR_WORK)
        			&& (contact.getAttributes(Contact.TEL, i) & Contact.ATTR_WORK) != 0)
    	        writeElement("WorkTel", contact.getString(Contact.TEL, i), ps);
        }
        if (list.isSupportedField(Contact.EMAIL) && contact.countValues(Contact.EMAIL) > 0)
    	        writeElement("Email", contact.getString(Contact.EMAIL, 0), ps);

        if (list.isSupportedField(Contact.BIRTHDAY) && contact.countValues(Contact.BIRTHDAY) > 0)
        {
            Date date = new Date(contact.getDate(Contact.BIRTHDAY, 0));
        	    	Calendar cal = null;
        	    	if(date != null)
        	    	{
                	cal = Calendar.getInstance();
                	cal.setTime(date);
               	// Day and month are zero-padded: 5 March 1990 is written as "05/03/1990", unlike
               	// the unpadded column 6 text.
               	String day = (cal.get(Calendar.DAY_OF_MONTH) < 10) ?
            				"0" + cal.get(Calendar.DAY_OF_MONTH) : String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
				int monthNum = cal.get(Calendar.MONTH) + 1;
                String month = (monthNum < 10) ? "0" + monthNum : String.valueOf(monthNum);
                writeElement("DoB", day + "/" + month + "/" + cal.get(Calendar.YEAR), ps);
        	    	}
        	}
        if (list.isSupportedField(Contact.ORG) && contact.countValues(Contact.ORG) > 0)
    	        writeElement("CompanyName", contact.getString(Contact.ORG, 0), ps);
        if (list.isSupportedField(Contact.TITLE) && contact.countValues(Contact.TITLE) > 0)
    	        writeElement("JobTitle", contact.getString(Contact.TITLE, 0), ps);
        if (list.isSupportedField(Contact.PHOTO) && contact.countValues(Contact.PHOTO) > 0)
        {
        		byte[] photo = contact.getBinary(Contact.PHOTO, 0);
        		if (photo != null)
        		{
        	    		// The photo bytes are written Base64-encoded between Thumbnail tags.
        	    		char[] data = Base64Encoder.encode(photo);
            		ps.print("<Thumbnail>");
    	    			ps.print(data);
            		ps.print("</Thumbnail>\n");
            	}
        }
        // Each contact is flushed as soon as it is written.
        ps.print("</Contact>\n");
        ps.flush();
    }
    
    /**
     * Null or empty text leaves the element out; other text is escaped before being printed
     * between the tags.
     */
    private static void writeElement(String name, String text, PrintStream ps)
    {
    		if (text == null || text.length() == 0)
    			return;
    		
    		ps.print("<");
    		ps.print(name);
    		ps.print(">");
    		ps.print(escapeXml(text));
    		ps.print("</");
    		ps.print(name);
    		ps.print(">");
    }

    /**
     * Parallel tables: character i is replaced by entity i.
     */
    private final static char[] xmlSpecialChars = ("<>'\"&").toCharArray();
    private final static String[] xmlEntities = { "&lt;", "&gt;", "&apos;", "&quot;", "&amp;" };

    private static String escapeXml( String text )
    {
    		if (text == null)
    			return null;

    		boolean has_special = false;
    		// Entities are applied from the end of the table so '&' is replaced first; the '&'
    		// inside entities added later is then never escaped again. Example: "a<b&c" becomes
    		// "a&lt;b&amp;c".
    		for (int i = xmlSpecialChars.length - 1; i >= 0; i--)
    		{
    			// A first pass only checks whether any special character occurs, so plain text is
    			// returned unchanged.
    			if (text.indexOf(xmlSpecialChars[i]) >= 0)
    			{
    				has_special = true;
    				break;
    			}
    		}

    		if (has_special)
    		{
    			for (int i = xmlSpecialChars.length - 1; i >= 0; i--)
    			{
    				int from = 0;
    				int off;
        			do
        			{
        				off = text.indexOf(xmlSpecialChars[i], from);
	        			if (off >= 0)
	        			{
	        				text = text.substring(0, off) + xmlEntities[i] + text.substring(off + 1, text.length());
	        				// Searching resumes after the replaced position; no entity contains
	        				// the character it replaces except "&amp;", whose '&' sits at that
	        				// position, so inserted text is never matched again.
	        				from = off + 1;
	        			}
            		} while (off >= 0);
    			}
    		}
    		return text;
    }

    public String getExportPath()
    {
		String path = System.getProperty("fileconn.dir.private");
		if( path == null )
		{
	    		try 
	    		{
	    		    Enumeration roots = FileSystemRegistry.listRoots();
	    		    String root = null;
	    		    if( roots != null )
	    		    {
		    	        while (roots.hasMoreElements()) 
		    	        		root = (String) roots.nextElement();
	    		    }
	    		    if( root != null )
	    		    		path = "file:///" + root;
        	} catch( Exception ex ) {}
		}
		if( path != null )
			path += "wavePIM.xml";
		return path;
    }
}
