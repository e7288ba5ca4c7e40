/*
 * Lists the app's preference sections and runs import or export of the chosen sections on a
 * background thread. Each XmlSection ties string resources for an icon and a title, and a
 * preference XML resource, to an export tag. getSectionsByExportTag turns tags read back from a
 * file into copies of the matching sections. importFromFile and exportToFile wrap the file, the
 * sections and the current progress listener into a task and pass it to runTask, which keeps one
 * task thread in its field at a time.
 */
package cz.selnolio.robotBluetoothControl.preference;

import android.app.Activity;

import cz.selnolio.robotBluetoothControl.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class PreferenceManager
{
	private Activity activity;
	
	/**
	 * One group of preferences. defaultUse is switched on in the copies made when sections are
	 * picked by export tag.
	 */
	public static class XmlSection implements Cloneable
	{
		public int xml;
		public int icon;
		public int name;
		public boolean defaultUse;
		public boolean dependOnScreenSize;
		public boolean dependOnApp;
		public String exportTag;
		
		public XmlSection(int icon, int name, int xml, boolean defaultUse, boolean dependOnScreenSize, boolean dependOnApp, String exportTag)
		{
			super();
			this.icon = icon;
			this.name = name;
			this.xml = xml;
			this.defaultUse = defaultUse;
			this.dependOnApp = dependOnApp;
			this.dependOnScreenSize = dependOnScreenSize;
			this.exportTag = exportTag;
		}

		/**
		 * A shallow copy is enough here, and it lets getSectionsByExportTag change defaultUse
		 * without altering the shared entries of AVAILABLE_XML_SECTIONS.
		 */
		@Override
		protected Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
	}
	
	/**
	 * Passed to each task when the task is created. It stays null until setProgressListener is
	 * called, and a task that calls getProgressListener then gets a no-op listener.
	 */
	private AbstractTask.ProgressListener progressListener = null;
	private Thread taskThread = null;
	
	//
	// Static public
	// 
	
	public final static XmlSection[] AVAILABLE_XML_SECTIONS = new XmlSection[]
	{
		new XmlSection(R.string.icon_cmd,R.string.pref_commands_title,R.xml.pref_commands, true, false, false,"Commands"),
		new XmlSection(R.string.icon_heartbeath, R.string.heartbeat, R.xml.pref_heartbeat,true,false, false, "Heartbeat"),
		new XmlSection(R.string.icon_wifi_off, R.string.pref_connection_title, R.xml.pref_connection,true,false, true, "Connection"),
		new XmlSection(R.string.icon_gui, R.string.pref_gui_title, R.xml.pref_gui, true, false, false, "GUI"),
		new XmlSection(R.string.icon_acc,R.string.pref_acc_title, R.xml.pref_acc, true, false, false, "ACC"),
		new XmlSection(R.string.icon_gps_off,R.string.pref_gps_title, R.xml.pref_gps,true, false, false, "GPS"),
		new XmlSection(R.string.icon_sw_gamepad, R.string.pref_swjoystick_title, R.xml.pref_sw_joystick, true, false, false,"SWJoystick"),
		new XmlSection(R.string.icon_hw_gamepad,R.string.pref_gamepad_title, R.xml.pref_gamepad, true, false, false, "Gamepad"),
		new XmlSection(R.string.icon_config, R.string.custom_gui,R.xml.pref_custom_gui, true, true, false, "CustomGUI")
	};
	
	/**
	 * Function convert record #exportTag to prefXmlSections
	 * @param exportTag
	 * @return null if exportTag is null or empty, otherwise cloned matching sections
	 * @throws CloneNotSupportedException if cannot clone XmlSections
	 */
	public static XmlSection[] getSectionsByExportTag(Collection<String> exportTag) throws CloneNotSupportedException
	{
		// An empty collection gives null, while a non-empty collection with no known tag gives an
		// empty array, so callers must handle both results. Example: the tags {"GPS", "GUI"} yield
		// the GUI copy and then the GPS copy, following the array's order, each with defaultUse
		// true.
		if ((exportTag == null) || exportTag.isEmpty())
			return null;
		ArrayList<XmlSection> sections = new ArrayList<XmlSection>();
		
		for (XmlSection prefXml : AVAILABLE_XML_SECTIONS)
		{			
			if (exportTag.contains(prefXml.exportTag))
			{
				// Default only pref which is defined in exportTag
				XmlSection sectionCopy = (XmlSection) prefXml.clone();
				sectionCopy.defaultUse = true;
				sections.add(sectionCopy);
			}
		}
		return sections.toArray(new XmlSection[sections.size()]);
	}
		
	abstract public static class AbstractTask implements Runnable{		
		// Set this value at constructor
		protected ProgressListener progressListener = null;
						
		protected Activity activity;
		protected File file;
		protected Collection<XmlSection> prefXml = null;		
		/**
		 * Lazily replaces a null listener with one that ignores every call, so task code can
		 * report progress without null checks. The replacement is stored and reused.
		 */
		protected ProgressListener getProgressListener()
		{
			if (progressListener == null)
			{
				progressListener = new ProgressListener() {
					
					@Override
					public void OnMessage(String text) {												
					}
					@Override
					public void OnCompleted(boolean sucess, File pathToFile) {
					}
				};					
			}
			return progressListener;
		}
		
		public abstract void run();
		public AbstractTask(Activity activity, File file, Collection<XmlSection> prefXml, ProgressListener progressListener)
		{
			this.activity = activity;
			this.file = file;
			this.prefXml = prefXml;
			this.progressListener = progressListener;
		}
		
		abstract public static class ProgressListener {
			abstract public void OnMessage(String text);
			abstract public void OnCompleted(boolean sucess, File pathToFile);
		}
	};
	
	public PreferenceManager(Activity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Affects only tasks created after this call, because each task copies the listener in its
	 * constructor.
	 */
	public void setProgressListener(AbstractTask.ProgressListener progressListener)
	{
		this.progressListener = progressListener;			
	}
	
	/**
	 * Interrupting only sets the old thread's flag, so the previous task keeps running until its
	 * own code reacts to that flag. The field is then pointed at the new thread, which starts at
	 * once.
	 */
	private void runTask(AbstractTask task)
	{
		if ((taskThread != null) && (!taskThread.isInterrupted()))
		{
			taskThread.interrupt();			
		}
		taskThread = new Thread(task);
		taskThread.start();
	}
	
	/**
	 * Function import configuration from file
	 * @param file
	 * @param prefXmls
	 */
	public void importFromFile(File file, Collection<XmlSection> prefXmls)
	{
		runTask(new ImportTask(activity, file, prefXmls, progressListener));
	}
	
	/**
	 * Function export configuration to file
	 * @param file
	 * @param prefXmls
	 */
	public void exportToFile(File file, Collection<XmlSection> prefXmls)
	{
		runTask(new ExportTask(activity, file, prefXmls, progressListener));
	}
}
