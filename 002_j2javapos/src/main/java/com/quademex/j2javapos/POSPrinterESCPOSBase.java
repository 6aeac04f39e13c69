package com.quademex.j2javapos;

import com.quademex.ioconnection.IOPortConnection;
import com.quademex.ioconnection.IOPortConnectionException;
import com.quademex.ioconnection.J2PrinterStatus;
import com.quademex.utility.AsyncOutputDataStruct;
import com.starmicronics.commandemulator.CommandEmulator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

public abstract class POSPrinterESCPOSBase implements BaseService, 
	JposServiceInstance {
    private List						m_asyncEventQueue = Collections.synchronizedList(new ArrayList()); //API callback Event queue
    private List						m_asyncOutputQueue	= new CopyOnWriteArrayList(); //Queue of internal class, containing print output data and output-ID as one entry
    //Device configuration (as specified in the JavaPOS specification)
    protected JposEntry					m_config			= null;
    //Connection to the actual device (could be interface-specific, like Serial or TCP...
    private IOPortConnection			m_port				= null;
    private long    					m_ioProgressTimeout	  = 10000;
    //Command Emulator to convert ESC/POS commands to another printer
    private CommandEmulator             m_commandEmulator = null;
    //Printer Status, used to fire events on changes
    protected J2PrinterStatus			m_printerStatus			= new J2PrinterStatus();
    //Thread life flags, also used as locks for waking the threads
    private boolean[]					m_threadEventServerLife	 		= new boolean[] {false};
    private boolean[]					m_threadStatusUpdateEventLife 	= new boolean[] {false};
    protected boolean[]				    m_threadOutputCompleteEventLife	= new boolean[] {false};
    //Threads
    private Thread						m_threadEventServer			= null;
    private Thread						m_threadStatusUpdateEvent	= null;
    protected Thread					m_threadOutputCompleteEvent		= null;
    //Health messages
    protected String  m_checkHealthText = "";
    //Service States
    private boolean[]					m_claimed					= new boolean[1];
    private boolean						m_deviceEnabled				= false;
    protected boolean					m_flagWhenIdle				= false;
    private boolean						m_freezeEvents				= false;

    private EventCallbacks				m_eventCallbacks;
    
    private int[]						m_serviceState		= new int[] {JposConst.JPOS_S_CLOSED};
    //Output ID tracking
    protected int						m_outputID				= 0;

    ///////////////////////////////////////////////////////////////////////////
    // Private members related to PowerNotify
    ///////////////////////////////////////////////////////////////////////////
    /**
     * We need to maintain the power state. Possible power states are
     * JPOS_PS_UNKNOWN, JPOS_PS_ONLINE, JPOS_PS_OFF, JPOS_PS_OFFLINE, JPOS_PS_OFF_OFFLINE.
     * The power state is unknown at device initialization.
     */
    private int[] m_powerState = new int[] {JposConst.JPOS_PS_UNKNOWN};

    /**
     * PowerNotify property
     * According to JavaPOS specification, POWER_NOTIFY_DISABLED is the default value.
     */
    private int m_powerNotify = JposConst.JPOS_PN_DISABLED;
    /**
     * Set when a status request to the device got no answer.
     */
    private boolean m_isMissingStatus = false;
    //End Power State Stuff
    //////////////////////////////////////////////////////////////////////////
    
    ////////////////////////////////////////////////////////////////////////
    //Flags used for USB Virtual Port			
    private boolean	m_isUSBVEN	= false;
    // Port settings suffix that disables the erase port protection
    private String  m_erasePortProtection = "";   
    // Keeps track of the number of outputs sent. Used to determine when to 
    // add the flow control sequence.
    private long    m_sendNumber = 0;
    // Used to flag first time a command is sent
    private boolean m_firstFlag = true;
    /////////////////////////////////////////////////////////////////////////
    //Flag used for keep device status check or not when using USB Virtual Port
    private boolean m_statusFlag = false;
    /////////////////////////////////////////////////////////////////////////
    // Constructor, sets members
    /////////////////////////////////////////////////////////////////////////
    public POSPrinterESCPOSBase(JposEntry config, boolean[] claimed) throws JposException {
        m_config		= config;
        // The claimed array comes from the caller. Instances given the same array share one claim
        // flag, and it is also the lock for claim and release.
        m_claimed       = claimed;
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // JPOS BaseService interface related.
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //The run-time does inform us about instance deletion by deleteInstance().
    public synchronized void deleteInstance() throws JposException {
    	try {
			close();
		} catch (JposException e) {
			// ignore failures on close
		}
    }

    /**
     * The finalize method provides a last-ditch mechanism for releasing resources. 
     */
    protected void finalize() {
    	//Perform cleanup here, if  an instance somehow hangs around on termination of the application.
    	try {
			close();
		} catch (Exception e) {
			// ignore failures on close
		}
    }
    
    /**
     * Returns the health check description of the device.
     * 
     * @return description of the device healthCheck status
     */
    public String getCheckHealthText() throws JposException {
    	return m_checkHealthText;
    }

    /** 
     * Returns whether this instance has been the claimed to get exclusive access 
     * to the device.
     * 
     * @return true if this service instance has exclusive access to the device, 
     * false if it does not
     */
    public boolean getClaimed() throws JposException {
	    synchronized (m_claimed) {
	    	return m_claimed[0];
	    }
    }

    /**
     * Returns whether the device is enabled or disabled.
     * 
     * @return Whether the device is enabled. 
     */
    public boolean getDeviceEnabled() throws JposException {
		return m_deviceEnabled;
    }

    /**
     * This method enables or disables the device for input/output operations.
     * 
     * @param enable the device should be enabled
     * @throws JposException
     *			with codes JPOS_E_NOTCLAIMED, JPOS_E_ILLEGAL, JPOS_E_NOSERVICE,
     *			JPOS_E_NOHARDWARE
     */
    public void setDeviceEnabled(boolean enable) throws JposException {
    	// Enabling opens the device port, requests the printer status and
    	// starts the event threads. Disabling stops the threads and releases the port.
    	int				timeout;
    	// ESC @ (initialize), DLE EOT 4 (paper sensor status)
    	byte[]			statusCommand = new byte[] {27, 64, 16, 4, 4};
    	byte[]			buffer = new byte[1];
    	byte[]			dummy = new byte[63];   // flush buffer for USB Virtual COM
    	List			outputByte	= new ArrayList();
    	String			portName, portSettings;
   		
        //While claim does not require the device to be enabled,
        //in order to enable/disable, the device must be claimed
        verifyClaimedState(); //throws if not claimed
 
        //The service must be idle
        if (JposConst.JPOS_S_IDLE != getState()) { //the service is not JPOS_S_IDLE
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
            							"This request failed because the device is busy.");
        }
 
        //If the current state and requested state are the same, return and do nothing
        if (enable == m_deviceEnabled) {
            return;
        }

        //To change state to enabled...
        if (true == enable) {			// enable device
	        try {
	        	//Internal setup and detection code
	            if (false == m_config.hasPropertyWithName("portName") || 
	            		m_config.getPropertyType("portName") != String.class) {
	            	throw new JposException(	
	       				JposConst.JPOS_E_NOSERVICE,
	       				"A required configuration property (\"portName\" of type String) is missing.");
	            }
	            portName = (String)m_config.getPropertyValue("portName");
	            
	            if (true == portName.startsWith("usbven") || true == portName.startsWith("USBVEN")) {
                    m_isUSBVEN = true;
                } else {
                    m_isUSBVEN = false;
                }
	            
	            if (false == m_config.hasPropertyWithName("portSettings") || 
	        			m_config.getPropertyType("portSettings") != String.class) {
	        		throw new JposException(	
	        				JposConst.JPOS_E_NOSERVICE,
	        				"A required configuration property (\"portSettings\" of type String) is missing.");
	        	}
	            m_erasePortProtection = getErasePortProtection();
	            // The suffix from getErasePortProtection is appended to the configured settings.
	            // For example, "9600" on a Windows COM port becomes "9600,np".
	            portSettings = (String)m_config.getPropertyValue("portSettings") + m_erasePortProtection;
	            
	            if (true == m_config.hasPropertyWithName("ioTimeoutMillis") && 
	            	m_config.getPropertyType("ioTimeoutMillis") == Integer.class)
	            {
	            	timeout = (Integer)m_config.getPropertyValue("ioTimeoutMillis");
	            }
	            else
	            {
	            	// With no valid integer ioTimeoutMillis entry, the port opens with a 5000 ms
	            	// timeout.
	            	timeout = 5000;
	            }
	            
	            if (true == m_config.hasPropertyWithName("ioProgressTimeout") && 
	            	m_config.getPropertyType("ioProgressTimeout") == Integer.class)
	            {
	            	m_ioProgressTimeout = (Integer) m_config.getPropertyValue("ioProgressTimeout");
	            }

                // This code is used to flush any "junk" that may be on the port before sending set
                // printer enable command. This is done for Virtual USB ports only.
                if (true == m_isUSBVEN) {
	                try {
	                	//Open port using the configured portName and portSettings
	                	m_port = IOPortConnection.getPort(portName, portSettings, 100);
	                } catch (IOPortConnectionException e)
	                {
	             	    throw new JposException(JposConst.JPOS_E_NOHARDWARE,
	             	    "The device communications channel could not be opened, check the device and retry.");
	                }
	                readData(dummy, dummy.length);
	                IOPortConnection.releasePort(m_port);
                }	     	

	            try {       	
	            	//Open port using the configured portName and portSettings
	            	m_port = IOPortConnection.getPort(portName, portSettings, timeout);     	
	            } catch (IOPortConnectionException e)
	            {
	             	throw new JposException(JposConst.JPOS_E_NOHARDWARE,
	             												"The device communications channel could not be opened, check the device and retry.");
	            }
	            
        	    outputByte.add(0, statusCommand);
	            try {	
	            	//Send the status command (see above for command)
	            	outputData(outputByte);
	            } catch (Exception e) {
	            	// A failed status send does not abort enabling. It only records OFF_OFFLINE
	            	// when power reporting is on.
	            	if (JposConst.JPOS_PN_ENABLED == getPowerNotify()	&&
		         		JposConst.JPOS_PS_OFF_OFFLINE != getPowerState()) {
		                setPowerState(JposConst.JPOS_PS_OFF_OFFLINE);
		                //Fire status update
		                addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFF_OFFLINE));
	            	}
	            }
	      
	   		 	// Up to 3 attempts to read the reply, each limited to about 100 ms by readData. If
	   		 	// none succeeds, enabling continues without an initial paper state.
	   		 	for (int i = 0; i < 3; i++) {
		   		 	if (true == receiveStatus(buffer)) {
		   		 		if (JposConst.JPOS_PN_ENABLED == getPowerNotify()) {
		   		 			setPowerState(JposConst.JPOS_PS_ONLINE);
		   		 			addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_ONLINE));
		   		 		}   	
		   		 		// Bit 3 of this reply is taken as paper near end and fires event 25.
		   		 		if (8 == (8 & buffer[0])) {
				    		synchronized(m_printerStatus) {
								//Fire StatusUpdateEvent to indicate near end of paper
			    				m_printerStatus.receiptPaperNearEmptyInner = true;                         
				    			addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_REC_NEAREMPTY));  
		   		 			}
	   		 			}
		   		 		break;
		   		 	}
	   		 	}
	   		 	
	   		 	try {
	   		 		statusUpdate();
	   		 	} catch (JposException e) {
	   		 		// An open cover or empty paper is reported by its event; enabling goes on.
	   		 	}
						
		   		// Start the event thread (start only once)...
	   		 	if (null == m_threadOutputCompleteEvent) {
						m_threadOutputCompleteEventLife[0] = true;
						m_threadOutputCompleteEvent = new Thread(new threadOutputCompleteEvent());
						m_threadOutputCompleteEvent.start();
	   		 	}
	   		 	if (null == m_threadEventServer) {
						m_threadEventServerLife[0] = true;
						m_threadEventServer = new Thread(new threadEventServer());
						m_threadEventServer.start();
	   		 	}
	   		 	if (null == m_threadStatusUpdateEvent) {
						m_threadStatusUpdateEventLife[0] = true;
						m_threadStatusUpdateEvent = new Thread(new threadStatusUpdateEvent());
						m_threadStatusUpdateEvent.start();
	   		 	}
		   		// Update the new state
		   		m_deviceEnabled = true;
	        } catch (JposException e) {
	        	throw e;
	        }
        } else {
        	// =================================================================
	    	// disable the device
	    	// All threads used for internal driver processing are shut down,
	    	// then the device port is released.
	    	// Notify other threads to end their life
        	// =================================================================
        	synchronized (m_threadOutputCompleteEventLife) {
	 	    		m_threadOutputCompleteEventLife[0] = false;
	 	    		m_threadOutputCompleteEventLife.notifyAll();
 	        }
        	synchronized (m_threadEventServerLife) {
	 	    		m_threadEventServerLife[0] = false;
	 	    		m_threadEventServerLife.notifyAll();
 	        }
        	synchronized (m_threadStatusUpdateEventLife) {
	 	    		m_threadStatusUpdateEventLife[0] = false;
	 	    		m_threadStatusUpdateEventLife.notifyAll();
        	}
 	        try {
 	        	//Wait for all threads to die
 	        	m_threadEventServer.join();
 	        	m_threadStatusUpdateEvent.join();
 	        	if (null != m_threadOutputCompleteEvent) { //If a output thread exists...
 	        		m_threadOutputCompleteEvent.join();
 	        	}
 	        } catch (InterruptedException e) {
 	        	//Interrupted while waiting for the threads
 	        }
 	        finally {
 		      	m_threadEventServer = null;
 			    m_threadOutputCompleteEvent = null;  
 			    m_threadStatusUpdateEvent = null;
 	        }
 	        
	        //Release the port
	        IOPortConnection.releasePort(m_port);
	        m_port = null;
	        //Update the new state
	        m_deviceEnabled = false;
         }
    }

    /**
     * @return The description of the JavaPOS Service.
     */
    public String getDeviceServiceDescription() throws JposException {
    	return "J2 Retail Systems JavaPOS POSPrinter Service Driver";
    }

    /**
     * Reports the service version in JavaPOS format (major * 1000000 + minor * 1000 + build).
     * 
     * @return Version number of the service (this build)
     */

    public int getDeviceServiceVersion() throws JposException {
    	// With the major * 1000000 + minor * 1000 + build formula, 1013002 is major 1, minor 13,
    	// build 2.
    	return 1013002;
    }

    /**
     * @return Freeze Events State
     * @throws JposException
     */
    public synchronized boolean getFreezeEvents() throws JposException {
		return m_freezeEvents;
    }

    /**
     * Sets the flag and wakes the event thread, which fires the held events once unfrozen.
     */
    public synchronized void setFreezeEvents(boolean freezeEvents) throws JposException {
    	synchronized (m_threadEventServerLife) {
    		m_freezeEvents = freezeEvents;
    		m_threadEventServerLife.notifyAll();
    	}
    }
    
    /**
     * @return The description of the physical device.
     * @throws JposException
     */
    public String getPhysicalDeviceDescription() throws JposException {
    	return "J2 Retail Systems single station thermal printer";
    }
    
    /**
     * @return The name of the physical device.
     * @throws JposException
     */
    public String getPhysicalDeviceName() throws JposException {
    	return "J2 Retail Systems "+(String)m_config.getPropertyValue("model");
    }

    /**
     * Returns the internal state of the control. 
     * @return State of the control:
     * JPOS_S_BUSY, JPOS_S_CLOSED, JPOS_S_ERROR, JPOS_S_IDLE
     * @throws JposException
     */
    public int getState() throws JposException {
	    synchronized (m_serviceState)
	    {
	    	return m_serviceState[0]; 
	    }
    }
    
    // Claims the device for the application. Gets exclusive access. 
    public void claim(int timeout) throws JposException {
        // If invalid parameters
        if (-1 > timeout) { //if the timeout is less than forever 
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
            				"The claim operation was aborted because an invalid timeout parameter was specified.");
        }
 
        // Wait for the claim to be freed within the timeout
        synchronized (m_claimed)	//prevent multithreaded access to this object
        {
            //device is claimed already by this or another application; 
            //maybe this will be claimed or blocked if some other 
            //application doesn't	release it before the timeout
            while (true == m_claimed[0] && (0 < timeout || JposConst.JPOS_FOREVER == timeout)) {
            	// Need to handle the timeout. Remember how much time has passed.
                try {
                	// Put thread in wait state for the duration of the timeout.
            		long prevTime = System.currentTimeMillis();
                    // The remaining timeout is reduced by the time actually waited, because wait
                    // can return early on notify. For example, a claim with 1000 ms that wakes
                    // after 400 ms waits at most 600 ms more.
                    m_claimed.wait(JposConst.JPOS_FOREVER == timeout ? 0 : timeout);
                    if (JposConst.JPOS_FOREVER == timeout) {
                    	continue;	// a forever claim waits until a release notifies it
                    }

                    long diff = System.currentTimeMillis() - prevTime;
                    if (diff > timeout) {  
                    	timeout = 0;
                    }
                    else {
                    	timeout -= (int)diff;
                    }
                } catch (InterruptedException e) {
                    throw new JposException(	
                   			JposConst.JPOS_E_ILLEGAL,
                   			"The claim operation was aborted because of thread interruption.");
                }
            }
    
            // check after the timeout
            // if the device is still claimed
            if (false != m_claimed[0]) { 
                throw new JposException(	
                                JposConst.JPOS_E_TIMEOUT, 
                                "The claim operation timed out");
            } else {
                m_claimed[0] = true;
            }
        }
    }

    /**
     * This method closes the service. The device is disabled and released, the port
     * is released and the service returns to the closed state. If the service is
     * already closed, this method does nothing.
     * 
     * @throws JposException
     *			with code JPOS_E_BUSY 
     */
    public synchronized void close() throws JposException {
    	if (JposConst.JPOS_S_CLOSED == m_serviceState[0]) {
    		return;
    	}
    	// Closing is refused while output is busy or in error. Failures to disable or release are
    	// ignored so that closing still reaches S_CLOSED.
    	if (JposConst.JPOS_S_IDLE != m_serviceState[0]) {
    		throw new JposException(JposConst.JPOS_E_BUSY,
    				"This request is illegal because the service is busy processing asynchronous output.");
    	}
    	try {
    		setDeviceEnabled(false);
    	} catch (JposException e) {
    		// ignore, the device may not be claimed
    	}
    	try {
    		release();
    	} catch (JposException e) {
    		// ignore, the device may not be claimed
    	}
    	if (null != m_port) {
    		IOPortConnection.releasePort(m_port);
    		m_port = null;
    	}
    	m_serviceState[0] = JposConst.JPOS_S_CLOSED;
    }

    /**
     * This method returns whether reporting of state transitions is enabled or disabled. 
     * 
     * @return The value of the power reporting mode: JPOS_PN_DISABLED or
     * JPOS_PN_ENABLED.
     */
    public int getPowerNotify() throws JposException {
		return m_powerNotify;
    }

    /**
     * This method enables or disables reporting of device status changes to the application.
     * 
     * @param notify The new value of the power reporting mode.
     * @throws JposException
     *			with codes JPOS_E_DISABLED, JPOS_E_ILLEGAL
     */
    public synchronized void setPowerNotify(int notify)	throws JposException {
	    // Power reporting can only be changed while the device is disabled, and only to DISABLED
	    // or ENABLED.
	    if (true == m_deviceEnabled) {
            throw new JposException(JposConst.JPOS_E_DISABLED, 
        	"This request is illegal because the service is enabled. ");
	    }
	    
	    if (JposConst.JPOS_PN_DISABLED != notify && JposConst.JPOS_PN_ENABLED != notify) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the powerNotify parameter is unsupported.");
	    }
	
	    m_powerNotify = notify;   
    }

    /**
     * This method returns the actual power state of the device. If powerNotify is set to POWER_NOTIFY_DISABLED, 
     * this property always returns POWER_STATE_UNKNOWN, even if the printer is disabled. When powerNotify 
     * is set to POWER_NOTIFY_ENABLED, this property reflects the actual power state that is returned from the device.
     * 
     * @return The current power state: POWER_STATE_UNKNOWN, POWER_STATE_ONLINE, 
     * POWER_STATE_OFF, POWER_STATE_OFFLINE, POWER_STATE_OFF_OFFLINE.
     */
    public int getPowerState() throws JposException {
        synchronized (m_powerState) {
        	return m_powerState[0]; 
        }
    }
    
    /**
     * The pure virtual CheckHealth method can be used to verify the operation of the device at 
     * the current time. It is typically only useful with on-line devices, but is always available.
     * 
     * @param level The level of the check performed: HC_INTERNAL, HC_EXTERNAL, 
     * HC_INTERACTIVE
     * @throws JposException
     *			with codes JPOS_E_CLOSED, JPOS_E_ILLEGAL
     */
    public abstract void checkHealth(int level) throws JposException;
    
    
    /**
     * This method is used to communicate with a device on an imperative, rather than event-driven, basis. 
     * 
     * @param command Device specific command.
     * @param data Command specific data (input/output).
     * @param object Command specific object (input/output).  
     * @throws JposException
     * directIO  always raises an exception with error code JPOS_E_ILLEGAL
     */
    public void directIO(int command, int[] data, Object object) throws JposException {
    	// Direct IO is not supported.
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the specified command parameter is unsupported.");
    }

    /**
     * Opens the service: stores the event callbacks, creates the command emulator if it is
     * configured and moves the service to the idle state.
     * @param deviceName The logical name of the device.
     * @param eventCallbacks The reference to the EventCallbacks object this service uses.
     * @throws JposException 
     */
    public synchronized void open(String deviceName, EventCallbacks eventCallbacks) throws JposException {
        String commandEmulatorConfig = "";
    	// A command emulator that cannot be created raises an exception.
    	m_eventCallbacks	= eventCallbacks;
    	
        // The emulator is created only when the property exists and is a String. An empty string
        // selects the built-in default configuration, and a missing property means no emulator.
        if (true == m_config.hasPropertyWithName("commandEmulatorConfig") &&
            m_config.getPropertyType("commandEmulatorConfig") == String.class) {
            commandEmulatorConfig = (String)m_config.getPropertyValue("commandEmulatorConfig");
			 
            try {
            	if (!"".equals(commandEmulatorConfig)) {
                    m_commandEmulator = new CommandEmulator(commandEmulatorConfig);
            	} else {
            		// Default configuration
                	m_commandEmulator = new CommandEmulator(
                                                    "XMLConfigurationSet",  
                                                    ("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>" +
                                                    "<configuration>" +
                                                    "  <CommandEmulator>" +
                                                    "    <setting name=\"Source Emulator Plugin Path\" type=\"string\">StarLineModeSE</setting>" +
                                                    "    <setting name=\"Target Converter Plugin Path\" type=\"string\">StarTSPTC</setting>" +
                                                    "  </CommandEmulator>" +
                                                    "  <StarLineModeSE>" +
                                                    "    <Defaults>" +
                                                    "      <setting name=\"Max Printable Width\" type=\"string\">72mm</setting>" +
                                                    "    </Defaults>" +
                                                    "  </StarLineModeSE>" +
                                                    "  <StarTSPTC>" +
                                                    "    <setting name=\"Model\" type=\"string\">TSP100</setting>" +
                                                    "    <setting name=\"Paper Width\" type=\"string\">76mm</setting>" +
                                                    "  </StarTSPTC>" +
                                                    "</configuration>")
                                                    .getBytes());
            	}
				 
			} catch (Exception e) {
                // A failed emulator creation leaves the service state unchanged, so open does not
                // reach S_IDLE.
                throw new JposException(JposConst.JPOS_E_NOSERVICE, 
                "Failed to create the specified CommandEmulator", e);
            }
        }
 
        m_serviceState[0] = JposConst.JPOS_S_IDLE;
        return;
    }
    /**
     * Releases the exclusive claim of the device; the device is disabled first.
     * 
     * @throws JposException
     *			with code JPOS_E_ILLEGAL
     */
    public void release() throws JposException {	// To release exclusive claim of a device
	    synchronized (m_claimed)
	    {
	    	//If the device is not claimed, then throw error
	      	if (false == m_claimed[0]) {
	      		// m_claimed stays locked while the device is disabled, so no claim can happen
	      		// during the disable.
	      		throw new JposException(	
	    				JposConst.JPOS_E_ILLEGAL,
	    				"This request is illegal because the service is not already claimed.");
	      	}
	      	//Disable the device (if enabled)
	      	setDeviceEnabled(false);
	    	//Release the device
	      	m_claimed[0] = false;
	      	m_claimed.notifyAll();
	    }
    }

    private boolean statusUpdate() throws JposException {
    	byte[]			buffer = new byte[1];
    	
        synchronized (m_port) {
        	// The check is case-sensitive. Port names containing "usbprn" get their status from
        	// the connection object instead of a DLE EOT request.
        	if( ((String)m_config.getPropertyValue("portName")).indexOf("usbprn")>=0){
        		updateStatus();
        		if(m_statusFlag==false){
        			return false;	// escape status parsing
        		}
        	}
        	else{
        		// Request the printer status (DLE EOT 1)
	            try {
	            	byte[] buf = new byte[] {16, 4, 1};
	            	if (3 != m_port.writePort(buf, 0, 3)) {
	            		throw new JposException(JposConst.JPOS_E_NOHARDWARE);
	            	}
	             } catch (Exception e) {
	            	 synchronized(m_printerStatus) {
	            		 m_printerStatus.offline = true;

	            	 }
	                 
	            	 if (JposConst.JPOS_PN_ENABLED == getPowerNotify() &&
	     			 JposConst.JPOS_PS_OFF_OFFLINE != getPowerState()) {
			 			setPowerState(JposConst.JPOS_PS_OFF_OFFLINE);
			 			// Fire status update.
			 			addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFF_OFFLINE));
	            	 }
	             }
	             if (false == receiveStatus(buffer)) {
	       		    // A missing reply leaves the previous printer status unchanged and only sets
	       		    // this flag.
	       		    m_isMissingStatus = true;	// Set this in case we timeout here...
	         	    return false;
	            }
	            parsedStatus(buffer);		// update printer status
        	}	
    		return true;
        }
    }
    
    private void parsedStatus(byte[] buffer) throws JposException {
		// Bit 3 set means offline. When clear, the printer counts as online, paper empty is
		// cleared and a cover that was open is reported closed.
		if (8 == (buffer[0] & 8)) {	// offline bit
		    synchronized(m_printerStatus) {
		    	m_printerStatus.offline = true;
			}	 
	    	if (JposConst.JPOS_PN_ENABLED == getPowerNotify() &&
	    			JposConst.JPOS_PS_OFF_OFFLINE != getPowerState()) {
			 	setPowerState(JposConst.JPOS_PS_OFF_OFFLINE);
			 	// Fire status update.
			 	addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFF_OFFLINE));
	    	}
		}else{
            synchronized(m_printerStatus) {
            	m_printerStatus.offline = false;
            	m_printerStatus.receiptPaperEmpty = false;
        		if (true == m_printerStatus.coverOpen) {
        			m_printerStatus.coverOpen = false; 
        			addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_COVER_OK));	// cover closed
        		}
            }
	    	if (JposConst.JPOS_PN_ENABLED == getPowerNotify() &&
	    			JposConst.JPOS_PS_ONLINE != getPowerState()) {
			 	setPowerState(JposConst.JPOS_PS_ONLINE);
			 	// Fire status update.
			 	addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_ONLINE));
	    	}
            
		}						
    }
    
    private boolean receiveStatus(byte[] buffer) throws JposException {
        int bufLen;
       
        synchronized (m_port) {
		     try {
		    	 bufLen = readData(buffer, 1);
		    	 if (0 == bufLen) {
		    		 return false;
		    	 }
		    	 // The ASB check comes first because an ASB header would otherwise be read as the
		    	 // reply byte. When it matches, the byte and its block are consumed and the call
		    	 // reports no reply.
		    	 if (true == verifyASBorNot(buffer[0])) {
	    			 return false;
		    	 }
	    		if (1 != bufLen) {
	    			return false;
	    		} 
	    		// A status reply must have bits 1 and 4 set and bit 0 clear. For example, 0x16 &
	    		// 0x13 = 0x12 is accepted, while 0x13 & 0x13 = 0x13 is rejected.
	    		if (0x12 != (buffer[0] & 0x13)) {	// not a status response byte
		    		return false;
		    	}
		        return true;
					
		    } catch (Exception e) {
		    	 synchronized(m_printerStatus) {
					m_printerStatus.offline = true;
	            } 
				if (JposConst.JPOS_PN_ENABLED == getPowerNotify() && JposConst.JPOS_PS_OFF_OFFLINE != getPowerState()) {
					setPowerState(JposConst.JPOS_PS_OFF_OFFLINE);
					//Fire status update.
					addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFF_OFFLINE));
				}		            
			}
		    return false;			
	    }
    }
    
    // Handles automatic status back (ASB) responses; returns true if the byte started one
    private boolean verifyASBorNot(byte printerStatus) throws JposException {
    	 byte[] buffer = new byte[4];
    	 int bufLen = 0;
		
		// An ASB header byte has bit 4 set and bits 0, 1 and 7 clear. For example, 0x10 and 0x38
		// qualify, while 0x12 and 0x90 do not.
		if (16 != (printerStatus & 0x93)) {
			return false;
		}
    		
		buffer[0] = printerStatus;
    	 
        synchronized (m_port) {
         	 try {
             	// The header byte is already in buffer[0], so the remaining 3 bytes are read into
             	// positions 1..3. A short read or a port error means the byte is not treated as
             	// ASB.
             	bufLen = m_port.readPort(buffer, 1, 3);
	         } catch (IOPortConnectionException e) {
	         	return false;
	         }
	         if (3 != bufLen) {
	        	 return false;
	         }
	        
	         // The loop keeps going while the first byte still matches the ASB header pattern or
	         // any of the three following bytes has both bits 7 and 4 clear. Each pass parses the
	         // current 4 bytes and then reads the next 4.
	         while (16 == (buffer[0] & 0x93) ||
	        		0 == (0x90 & buffer[1]) || 
	        		0 == (0x90 & buffer[2]) || 
	        		0 == (0x90 & buffer[3])) {
	        	
	        	 synchronized (m_printerStatus) {
	        		// If the near-end and end bits (0 and 2) of the third byte are both clear and
	        		// a paper problem was recorded, the single "paper OK" event is fired before
	        		// the individual flags are updated.
	        		if (0 == (5 & buffer[2]) && 
	        			(true == m_printerStatus.receiptPaperNearEmptyInner || 
	        			 true == m_printerStatus.receiptPaperEmpty)) {
	        			
	        			m_printerStatus.receiptPaperNearEmptyInner = false;
			        	m_printerStatus.receiptPaperEmpty = false;	                              
	        			// Fire StatusUpdateEvent to indicate paper OK
	        			addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_REC_PAPEROK));
	        		} 
	        		if (1 == (1 & buffer[2])) {
	        			if (false == m_printerStatus.receiptPaperNearEmptyInner) {
	        				m_printerStatus.receiptPaperNearEmptyInner = true;
	                             
	        				// Fire StatusUpdateEvent to indicate near end of paper		               
	        				addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_REC_NEAREMPTY));
	                    }
	        		} else {
	        			m_printerStatus.receiptPaperNearEmptyInner = false;
	        		}
	        		if (4 == (4 & buffer[2])) {
	        			if (false == m_printerStatus.receiptPaperEmpty) {
	        				m_printerStatus.receiptPaperEmpty = true;	                              
	        				// Fire StatusUpdateEvent to indicate paper empty
	        				addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_REC_EMPTY));
	        			}
	        		} else {
	        			m_printerStatus.receiptPaperEmpty = false;
	        		}
	        		if (0x20 == (0x20 & buffer[0])) {
	        			if (false == m_printerStatus.coverOpen) {
	        				m_printerStatus.coverOpen = true; 
	        				addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_COVER_OPEN));	// cover open
	        			}
	        		} else if (true == m_printerStatus.coverOpen) {
	        			m_printerStatus.coverOpen = false; 
	        			addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_COVER_OK));	// cover closed
	        		}
	        		if (8 == (8 & buffer[0])) {
	        			m_printerStatus.offline = true;
	        			if (JposConst.JPOS_PN_ENABLED == getPowerNotify() &&
	                        	JposConst.JPOS_PS_OFF_OFFLINE != getPowerState()) {
	                             	setPowerState(JposConst.JPOS_PS_OFF_OFFLINE);
	                             	//Fire status update.
	                             	addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFF_OFFLINE));
	                    }		          		    
	        		}else {
	        		     m_printerStatus.offline = false; 
	        		     m_printerStatus.receiptPaperEmpty = false;	   
	        		     if(JposConst.JPOS_PN_ENABLED == getPowerNotify() &&
				   		   JposConst.JPOS_PS_ONLINE != getPowerState()) {
				   		      setPowerState(JposConst.JPOS_PS_ONLINE);
							  //Fire status update.
							  addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_ONLINE));
				    	}         			
	        		}                     	                                        	                                                               			                                        	       		                              		        		
	            }		                              	              
	            
	            buffer[0] = '\0';
	            buffer[1] = '\0';
	            buffer[2] = '\0';
	            buffer[3] = '\0';
	        	     
		        bufLen = 0;
		        try {
		          	bufLen = m_port.readPort(buffer, 0, 4);
		        } catch (IOPortConnectionException e) {
		            // treated as nothing read
		        }
		        // It ends as soon as fewer than 4 bytes arrive. A byte that started an ASB block
		        // is always reported as consumed, even when the block was cut short.
		        if (4 != bufLen) {
		        	return true;
		        }                    	
	        }                    	                                        
        }
    	return true;
    }

    protected void setPowerState(int powerState)
    {
    	synchronized (m_powerState)
		{
    		m_powerState[0] = powerState;
    	}
    }

    private int readData(byte[] inputData, int inputLen) throws JposException{
		int timeInterval = 100;			//Read time limit (millisecond)
		int recvLen = 0;
		long prevTime;		
		
    	synchronized (m_port)
    	{
	    	prevTime = System.currentTimeMillis();
	    	while (true) {
				 // The time limit is checked before the length, so at most about 100 ms is spent.
				 // Fewer bytes than requested may be returned, including 0, and read errors count
				 // as nothing read.
				 if (System.currentTimeMillis()-prevTime>=timeInterval) {
					break;
				}
				if (recvLen >= inputLen) {
					break;
				} else {
					try {
						recvLen += m_port.readPort(inputData, recvLen, inputLen - recvLen);
					} catch (IOPortConnectionException e) {
						// treated as nothing read
					}
				}	
			} 
    	}  	
		return recvLen;
      }
    /**
     * Writes the byte arrays of the list to the port synchronously, converted by the
     * command emulator if one is set. Every 15th output is preceded by a flow control sequence.
     * 
     * @param outputData A list of byte arrays to be sent to the printer.
     * @throws JposException with codes{ E_OFFLINE, E_ILLEGAL, E_TIMEOUT}
     */
    protected void outputData(List outputData) throws JposException {
        byte									buffer[], tmp[];
        int										i, totalLen, outputLen;
        
	    // do not waste time I/O if we are already offline
		if (true == m_printerStatus.offline) {
			throw new JposException(JposConst.JPOS_E_OFFLINE,
	   								"This print operation failed because the device is offline.");
		}
	    
	    // The first output after construction never gets the flow control sequence. The second
	    // call finds m_sendNumber at 0 and gets it. After that the counter runs 1..14, so the
	    // sequence goes out on calls 2, 17, 32 and so on.
	    if (true == m_firstFlag)
        {
            //  The flag we use to keep track if first output 
            m_firstFlag = false;
        } else {
            if (0 == m_sendNumber % 15) {
                //  Every 15th output gets the flow control byte sequence
                outputData = setProtectionCommand(outputData);
                //  Reset the sent number
                m_sendNumber = 0;
            }
            m_sendNumber ++;
        }
	    
        // The arrays are joined in list order into one buffer. For example, lists of 3 and 5 bytes
        // give an 8-byte buffer.
        for (i = 0, totalLen = 0; i < outputData.size(); i++) {
                totalLen += ((byte[])outputData.get(i)).length;
        }       
        buffer = new byte[totalLen];  
        for (i = 0, outputLen = 0; i < outputData.size(); i++) {
                tmp = (byte[])outputData.get(i);
                System.arraycopy(tmp, 0, buffer, outputLen, tmp.length);
                outputLen += tmp.length;
        }    

        if (m_commandEmulator != null)
        {
            try {
                // The emulator converts the whole joined buffer at once, including any flow
                // control sequence in front.
                buffer = m_commandEmulator.emulate(buffer, buffer.length);
            } catch (Exception e) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "CommandEmulator Error");
            }
        }

        int index = 0;
        synchronized (m_port) {
            try {
                long prevTime = System.currentTimeMillis();
                // The timeout limits stalls, not the whole write. prevTime is reset whenever
                // writePort accepts at least one byte, so only m_ioProgressTimeout ms without any
                // progress ends the loop.
                while ((System.currentTimeMillis() - prevTime < m_ioProgressTimeout) && (index < buffer.length)) {
                    int txBufSize = m_port.writePort(buffer, index, buffer.length - index);     
                    index += txBufSize;
                    
                    if (txBufSize != 0)
                    {
                        prevTime = System.currentTimeMillis();
                    }
                }

                // Reaching this point with bytes left means the progress timeout expired. Whatever
                // was written before stays sent.
                if (index < buffer.length)
                {
                	throw new JposException(JposConst.JPOS_E_TIMEOUT, "writePort Timeout");
                }
            } catch (IOPortConnectionException e)
            {
            	throw new JposException(JposConst.JPOS_E_TIMEOUT, "writePort Error");
            }
        }
    }

    /**
     * Queues data for asynchronous output with a new output ID, sets the service
     * busy and wakes the output thread.
     * 
     * @throws JposException
     */
    protected void addAsyncOutput(List printData) throws JposException {
        synchronized (m_threadOutputCompleteEventLife) { 
			// IDs run 1..10000. At 9999 the pre-increment yields 10000, and the next call resets
			// to 0 and yields 1.
			if (9999 < m_outputID) {
			    m_outputID = 0;
			}
			//Queue the data with its output ID
	        m_asyncOutputQueue.add(new AsyncOutputDataStruct(printData, ++m_outputID));
	        //Set the service state to busy
	        setServiceState(JposConst.JPOS_S_BUSY);
	        m_threadOutputCompleteEventLife.notifyAll();
        }
    }

    /**
	 * Clear queue of asynch output data
	 * 
	 * @throws JposException
     */
    protected void removeAsyncOutputAll() throws JposException {
        synchronized (m_threadOutputCompleteEventLife) {
        	m_asyncOutputQueue.clear();
        	m_threadOutputCompleteEventLife.notifyAll();
        }      
    }

    /**
     * Queues an event and wakes the event thread, which fires the queued events in order.
     * 
     * @param eventObject Event object to be fired
     */
    protected void addEvent(JposEvent eventObject) {
        synchronized (m_threadEventServerLife) {
        	m_asyncEventQueue.add(eventObject);
        	m_threadEventServerLife.notifyAll();
        }      
    }
    
    /**
	 * Clear ErrorEvents from event queue
	 */
    protected void removeErrorEventAll() {
        synchronized (m_threadEventServerLife) {
        	JposEvent event = null;
        	synchronized (m_asyncEventQueue) {
        		Iterator it = m_asyncEventQueue.iterator();
        		while (it.hasNext()) {
        			event = (JposEvent) it.next();
        			if (event instanceof ErrorEvent) {
        				// Only ErrorEvents are removed; other events keep their order.
        				it.remove();
        			}
        		}
        	}
        	m_threadEventServerLife.notifyAll();
        }      
    }

    /**
	 * Update our service state value.
	 * 
	 * @param serviceState: When we set service state to IDLE, we have to check if we need to queue an 
	 * idle StatusUpdateEvent based on the flag m_flagWhenIdle.
	 * 
     */
    protected void setServiceState(int serviceState) {
	    synchronized (m_serviceState) {
	    	if (m_serviceState[0] == serviceState) {
	    		return;
	    	} else {
		    	m_serviceState[0] = serviceState;
		    	if (JposConst.JPOS_S_IDLE == m_serviceState[0]) {
			    	if (true == m_flagWhenIdle) {
			    		m_flagWhenIdle = false;
			    		addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_IDLE));	// idle
					}
				}		    	
		    	return;
	    	}
	    }
    }
    
    /**
     * Throws an exception if the service is not claimed.
     * This can be used by any subclass method to determine the state of the service, 
     * and throw if the service has not been claimed.
     * 
     * @throws JposException 
     */
    protected void verifyClaimedState() throws JposException {
        if (false == m_claimed[0]) { // must be claimed before continuing
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, 
            						"The service is not claimed.");
        }
    }

    /**
     * Throws an exception if the service is not enabled.
     * This can be used by any subclass method to determine the state of the service. 
     * Service must be claimed before it can be enabled.
     * @throws JposException
     */
    protected void verifyDeviceEnabledState() throws JposException {
        verifyClaimedState();	// first check to see if it's claimed.

        if (false == m_deviceEnabled) { // must be enabled before continuing
            throw new JposException(JposConst.JPOS_E_DISABLED, 
            						"The service is not enabled.");
        }
    }
    
    /**
     * Sets our internal error records to the given error conditions
     * @param locus -- Error locus
     * @param errorCode -- Error code
     * @param errorString -- Text related to the error
     */
    protected abstract void setErrorStatus(int locus, int errorCode, String  errorString);
    
    
    //Port settings suffix that disables the erase port protection
    private String getErasePortProtection(){
    	String erasePortProtection = "";
    	 
    	String osName = System.getProperty("os.name").toLowerCase();
    	String portName = m_config.getPropertyValue("portName").toString().toLowerCase();
    	
    	// Outside Windows the suffix is empty. The usb, tcp and lpt names are tested before com,
    	// so a name containing both usb and com gets ",,,,,np".
    	if (osName.indexOf("windows") >= 0){
    		if (portName.indexOf("usb")>=0 || portName.indexOf("tcp")>=0 || portName.indexOf("lpt")>=0){
    			erasePortProtection =",,,,,np";
    		} else if (portName.indexOf("com") >= 0) {
    			erasePortProtection =",np";
    		}
    	}
    	return erasePortProtection;
    }
    
    // Puts a flow control sequence (ESC GS ! with random bytes) in front of the list
    private List setProtectionCommand(List byteList) {
    	Random random = new Random();
    	byte[]  flowByte = null;
    	int     fillerByteNumber = 0;
    	int     i = 0;

		int    flagInt0 = random.nextInt(96) + 16; 			      
		int    flagInt1 = random.nextInt(96) + 16; 
		int    flagInt2 = random.nextInt(96) + 16; 
		int    flagInt3 = random.nextInt(96) + 16; 
		int    flagInt4 = random.nextInt(96) + 16;
		// Each flag value lies in 16..111, so the three summed lie in 48..333 and the filler count
		// after % 256 lies in 0..255. For example, 20 + 30 + 40 = 90 filler bytes and a 98-byte
		// sequence, while 100 + 100 + 100 = 300 wraps to 44.
		fillerByteNumber = (flagInt1 + flagInt2 + flagInt3) % 256;
		flowByte = new byte[8 + fillerByteNumber];

		flowByte[0] =  27;
		flowByte[1] =  29;
		flowByte[2] = (byte)'!';
		flowByte[3] = (byte)flagInt0;
		flowByte[4] = (byte)flagInt1;
		flowByte[5] = (byte)flagInt2;
		flowByte[6] = (byte)flagInt3;
		flowByte[7] = (byte)flagInt4;
		for (i=0; i<fillerByteNumber; i++){
			flowByte[8+i] = (byte)(random.nextInt(96) + 16);  // Add randomised Filled Data byte
		}
		// The sequence is inserted at the front of the caller's own list rather than a copy. A
		// list that is sent again, such as an async entry being retried, keeps the earlier
		// sequence and may get another one.
		byteList.add(0, flowByte);
		return byteList;
	}
    
    protected void updateStatus() throws JposException {
        synchronized (m_port) {
	        J2PrinterStatus status = null;
        	try {
	        	status = m_port.retreiveStatus();
	        	m_statusFlag = true;
        	}catch (IOPortConnectionException e) {
        		if (JposConst.JPOS_PN_ENABLED == getPowerNotify() && JposConst.JPOS_PS_OFF != getPowerState()) {
        			setPowerState(JposConst.JPOS_PS_OFF);
        			addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFF));
        		}
        		m_statusFlag = false;
        		return;
        	}
        	if (JposConst.JPOS_PN_ENABLED == getPowerNotify()){
        		if (true == status.offline) {
        			if (JposConst.JPOS_PS_OFFLINE != getPowerState()) {
        				setPowerState(JposConst.JPOS_PS_OFFLINE);
        				addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFFLINE));
        			} 
    	 		} else if (JposConst.JPOS_PS_OFF == getPowerState()) {
    	 			setPowerState(JposConst.JPOS_PS_OFFLINE);
    	 			addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFFLINE));
    	 		}
        	}
        	// The finally block runs even when updateStatus(status) throws for cover open or paper
        	// empty, so the power state and the error-state exit are still evaluated.
        	try {
    	 		updateStatus(status);
            }
            finally {
            	if (JposConst.JPOS_PN_ENABLED == getPowerNotify() &&
            		false == status.offline &&
	        		JposConst.JPOS_PS_ONLINE != getPowerState()) {
	        		setPowerState(JposConst.JPOS_PS_ONLINE);
	        		//Fire status update.
	        		addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_ONLINE));
            	}
            	// The service leaves S_ERROR only when none of these conditions remains.
            	if (		      
			 		false == status.offline &&
			 		false == status.coverOpen &&
			 		false == status.receiptPaperNearEmptyInner &&
			 		false == status.receiptPaperEmpty &&
			 		false == status.receiveBufferOverflow &&
			 		 JposConst.JPOS_S_ERROR == getState())	 { //No error condition left: leave the error state
			 				setErrorStatus(	1, 2, "");
			 				setServiceState(JposConst.JPOS_S_IDLE);
			 	}
            }
		 }
         return;
    }
    
     /**
     * This function sets our internal status record to the given status and fires the correct events as 
     * given by the receipt end/near end status
     * @param printerStatus Printer status object read from the port.
     * @throws JposException if the cover is open or the receipt paper is empty
     */
    
    protected void updateStatus(J2PrinterStatus printerStatus) throws JposException {
    	synchronized(m_printerStatus) {
    		if (JposConst.JPOS_PN_ENABLED == getPowerNotify()) {
    			if (true == printerStatus.offline) { 
    				if (JposConst.JPOS_PS_OFFLINE != getPowerState()) {
    					setPowerState(JposConst.JPOS_PS_OFFLINE);
    					addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFFLINE));
    				}
    			} else {
    				if (JposConst.JPOS_PS_ONLINE != getPowerState()) {
    					setPowerState(JposConst.JPOS_PS_ONLINE);	
    					addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_ONLINE));
					}
    			}
    		}
    		// The status object passed in becomes the live m_printerStatus; it is not copied. Old
    		// and new are compared to fire only the transitions, and later
    		// synchronized(m_printerStatus) blocks lock the new object.
    		J2PrinterStatus oldPrinterStatus = m_printerStatus;
    		m_printerStatus = printerStatus;
 
    		if (true == printerStatus.coverOpen) {
    			if (false == oldPrinterStatus.coverOpen) {
    				addEvent(new StatusUpdateEvent(	this, POSPrinterConst.PTR_SUE_COVER_OPEN));	// cover open
    			}    		
    		} else {
    			if (true == oldPrinterStatus.coverOpen) {
    				addEvent(new StatusUpdateEvent(	this, POSPrinterConst.PTR_SUE_COVER_OK));	// cover closed
    			}
    		}

    		// Paper empty takes precedence over near empty. Moving from empty to near empty still
    		// fires the near-empty event, and only a state with neither flag fires "paper OK".
    		if (printerStatus.receiptPaperEmpty) {
    			if (!oldPrinterStatus.receiptPaperEmpty) {
    				addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_REC_EMPTY));	// paper empty
    			}
    		} else if (printerStatus.receiptPaperNearEmptyInner) {
    			if (oldPrinterStatus.receiptPaperEmpty || !oldPrinterStatus.receiptPaperNearEmptyInner) {
    				addEvent(new StatusUpdateEvent(	this, POSPrinterConst.PTR_SUE_REC_NEAREMPTY));	// paper near empty
    			}    		
    		} else {
    			if (oldPrinterStatus.receiptPaperEmpty || oldPrinterStatus.receiptPaperNearEmptyInner) {
    				addEvent(new StatusUpdateEvent(	this, POSPrinterConst.PTR_SUE_REC_PAPEROK));	// paper OK
    			}
    		}
    		
    		// These throws come after the events have been queued, so the application is told of
    		// the cover or paper change even though this call fails.
    		if (true == printerStatus.coverOpen) {
				throw new JposException(	JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_COVER_OPEN, "This print request failed because the device's cover is open.");
    		}
    		if (true == printerStatus.receiptPaperEmpty) {
				throw new JposException(	JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_REC_EMPTY, "This print request failed because the device is out of paper.");
    		}
        }
    }

    /**
     * Class thread event to handle firing events from events thread (which fires events from
     * one big queue of events).
     */
    protected class threadEventServer implements Runnable {
        public void run() {
	        JposEvent event = null; //Used to save event object to be fired
	        
	        for (;;) {
		        synchronized (m_threadEventServerLife) {
		            // Events stay queued while events are frozen. The wait ends on a notify from
		            // addEvent, removeErrorEventAll, setFreezeEvents or disabling.
		            while ((true == m_freezeEvents || true == m_asyncEventQueue.isEmpty()) && 
		            		true == m_threadEventServerLife[0]) {
		            	try {
		            		m_threadEventServerLife.wait();
		            	}
		            	catch(InterruptedException e) {
		            		break;
		            	}
		            }
		        }
		            
		        //If the thread is being killed, exit
		        if (false == m_threadEventServerLife[0]) {
		        	break;
		        }
		        
		        //Get next event to be fired by getting and removing it from the beginning of the list
		        synchronized (m_asyncEventQueue)
		        {
					// removeErrorEventAll may have emptied the queue since the check above
					if (true == m_asyncEventQueue.isEmpty()) {
						continue;
					}
					// The oldest event is removed under the queue lock and then fired outside it,
					// so a callback can queue new events without deadlocking.
					event = (JposEvent)m_asyncEventQueue.remove(0);
					m_asyncEventQueue.notifyAll();
		        }
		        //Throw event based upon event object
                if (event instanceof StatusUpdateEvent) { //StatusUpdateEvent
                	m_eventCallbacks.fireStatusUpdateEvent((StatusUpdateEvent)event); 
                } else if (event instanceof OutputCompleteEvent) { //OutputCompleteEvent
                	m_eventCallbacks.fireOutputCompleteEvent((OutputCompleteEvent)event); 
                } else if (event instanceof DataEvent) { //DataEvent
                	m_eventCallbacks.fireDataEvent((DataEvent)event);
                } else if (event instanceof ErrorEvent) { //ErrorEvent
                	m_eventCallbacks.fireErrorEvent((ErrorEvent)event);
                } else if (event instanceof DirectIOEvent) { //DirectIOEvent
                	m_eventCallbacks.fireDirectIOEvent((DirectIOEvent)event);
                }
            }
        }
    }

    /**
	 * Writes the queued asynchronous output to the device and fires an OutputCompleteEvent for each
	 * entry. When the queue runs empty the service returns to S_IDLE. If writing fails, the service
	 * enters S_ERROR and an ErrorEvent is fired; if the application answers with ER_CLEAR the entry
	 * is dropped, otherwise it is written again.
     */
    protected class threadOutputCompleteEvent implements Runnable {
        public void run() {
            AsyncOutputDataStruct data = null; //OutputData is saved here while being written to printer (contains output-ID)

            for (;;) {
                synchronized (m_threadOutputCompleteEventLife) {
                    // The thread sleeps until addAsyncOutput or disabling notifies it.
                    // removeAsyncOutputAll also wakes it, and it goes back to waiting on an empty
                    // queue.
                    while ((true == m_asyncOutputQueue.isEmpty() && true == m_threadOutputCompleteEventLife[0])) {
				    	try {
				    		m_threadOutputCompleteEventLife.wait();
				    	}
				    	catch (InterruptedException e) {
				    		break;
				    	}
                    }
                }      
	            //If the thread is being killed, exit
	            if (false ==  m_threadOutputCompleteEventLife[0]) {
	            	break;
	            }

                //Write data to the device
                //The queue itself is thread-safe; the printer methods from the main thread change it
                //under m_threadOutputCompleteEventLife, not under this block
                synchronized (m_asyncOutputQueue) {
                    //Attempt to get the first entry in the queue of data to be output, under the
                    //lock of addAsyncOutput and removeAsyncOutputAll, as it may have been cleared
                    synchronized (m_threadOutputCompleteEventLife) {
                        if (true == m_asyncOutputQueue.isEmpty()) {
                            continue;
                        }
					    data = (AsyncOutputDataStruct)m_asyncOutputQueue.get(0);
                    }
					
					try {
	                  outputData(data.getAsyncOutputByteList());
					  //If there were no problems, mark the entry as printed & fire event
					  addEvent(new OutputCompleteEvent(this, data.getOutputID())); //Fire Output Complete Event
                      // The entry is removed only after a successful write, so a failed entry
                      // stays at the head for a retry. A cleared entry is no longer there.
                      m_asyncOutputQueue.remove(data);

					  //If there is nothing left, then move printer to the Idle state
                      if (m_asyncOutputQueue.isEmpty() == true) { 
					  	setServiceState(JposConst.JPOS_S_IDLE);
					  } else {
                        setServiceState(JposConst.JPOS_S_BUSY);

                      }
                    } catch (JposException e) { 
					  //If there was a problem writing out to the printer, set our service and 
					  //error status, and fire the event
                      setServiceState(JposConst.JPOS_S_ERROR);
					  setErrorStatus( 2, 2, e.getMessage());
					  WaitableErrorEvent errorEvent = new WaitableErrorEvent(this, e.getErrorCode(), e
							.getErrorCodeExtended(), JposConst.JPOS_EL_OUTPUT, JposConst.JPOS_ER_CLEAR);
					  addEvent(errorEvent);
					  
					  // This blocks the output thread, while it still holds m_asyncOutputQueue,
					  // until the application sets a response. ER_CLEAR drops the entry. Any other
					  // response leaves it at the head, so the next loop pass writes it again.
					  if (JposConst.JPOS_ER_CLEAR == errorEvent.getErrorResponse()) {
					  	m_asyncOutputQueue.remove(data);
                      	setErrorStatus (1, 2, "");
                      	if (true == m_asyncOutputQueue.isEmpty()) { 
						  	setServiceState(JposConst.JPOS_S_IDLE);
                      	} else {
                      		setServiceState(JposConst.JPOS_S_BUSY);
                      	}
				      }
                    }
                }
            }
        }
    }

    protected class threadStatusUpdateEvent implements Runnable {
        public void run() {
        	for (;;) {
        		synchronized (m_threadStatusUpdateEventLife) {
		             try {
		            	 //Poll the status every second or when woken up
		 	    		  m_threadStatusUpdateEventLife.wait(1000);
		            } catch (InterruptedException e) {
		            	// continue polling
		            }
        		}

                try {
    				statusUpdate();
				} catch (JposException e) {					
					// suppress it
				}
        		 
                synchronized (m_threadStatusUpdateEventLife) {
                    // The life flag is checked only after a poll, so one more status poll runs
                    // after the thread is woken for shutdown.
                    if (false == m_threadStatusUpdateEventLife[0]) {
                    	break;
                    }
                }
	        } 
    	}
    }
    
    /**
     * Error event whose response can be awaited: getErrorResponse blocks until the
     * application has set a response with setErrorResponse.
     */
    protected class WaitableErrorEvent extends ErrorEvent {
        private boolean errorResponseSet = false;
 
        public WaitableErrorEvent(Object source, int errorCode, int errorCodeExtended, int errorLocus,
				  int errorResponse) {
            super(source, errorCode, errorCodeExtended, errorLocus, errorResponse);
        }
 
        public synchronized void setErrorResponse(int errorResponse) {
        	//make sure if error response is either Retry or clear, if not set it default to clear
        	if(	errorResponse != JposConst.JPOS_ER_RETRY && errorResponse != JposConst.JPOS_ER_CLEAR) {
        		errorResponse = JposConst.JPOS_ER_CLEAR;
        	}
        	this.errorResponse = errorResponse; errorResponseSet = true; 
        	notifyAll();
        }
 
        public synchronized int getErrorResponse() {
            while (!errorResponseSet) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    //If interrupted, assume have user clear the error, just in case
					errorResponse = JposConst.JPOS_ER_CLEAR;
                    errorResponseSet = true;
                }
            }
            return errorResponse;
        }
    }
}
