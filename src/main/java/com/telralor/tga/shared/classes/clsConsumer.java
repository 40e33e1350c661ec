package com.telralor.tga.shared.classes;

/**
 * A user record that round-trips through one string of fields joined by "~#~", in the order
 * toString writes them.
 */
public class clsConsumer{
	private int _id=-1,_ageRange=0,_gender=0;
	private boolean _receiveEmails=true;
	private String _userName="",_password="",_fName="",_lName="",_email="",_guid="-1",_origGUID="-1";
	public boolean requiresupdate=false;
	
	/**************************************************************************
	* Constructor
	*****************************************************************************/
	public clsConsumer(String userData){
		String[] user;
		
		// Fields 0 to 10 must be present, or this throws ArrayIndexOutOfBoundsException.
		// Non-numeric fields 0, 7 or 8 throw NumberFormatException. A value that itself contains
		// "~#~" shifts every later field.
		user=userData.split("~#~");
		
		_id=Integer.parseInt(user[0]);
		_userName=user[1];
		_password=user[2];
		_fName=user[3];
		_lName=user[4];
		_email=user[5];
		// Only the exact lowercase "true" sets the flag; any other text reads as false.
		_receiveEmails=user[6].equals("true");
		_ageRange=Integer.parseInt(user[7]);
		_gender=Integer.parseInt(user[8]);
		_guid=user[9];
		_origGUID=user[10];
		
		// Field 11 is optional, so strings without the update flag still parse and leave
		// requiresupdate false.
		try{requiresupdate=user[11].equals("true");}
		catch(Exception e){}
	}
	
	/**************************************************************************
	* Constructor
	*****************************************************************************/
	public clsConsumer(){}
	
	/**************************************************************************
	*  This property gets or sets the _id for the user
	**************************************************************************/
	public int get_id(){		
		return _id;		
	}	
	public void set_id(int value){		
		_id=value;		
	}
	
	/**************************************************************************
	*  This property gets or sets the _userName for the user
	**************************************************************************/
	public String get_userName(){		
		return _userName;		
	}	
	public void set_userName(String value){		
		_userName=value;		
	}
	
	/**************************************************************************
	*  This property gets or sets the _password for the user
	**************************************************************************/
	public String get_password(){		
		return _password;		
	}	
	public void set_password(String value){		
		_password=value;		
	}
	
	/**************************************************************************
	*  This property gets or sets the _fName for the user
	**************************************************************************/
	public String get_fName(){		
		return _fName;		
	}	
	public void set_fName(String value){		
		_fName=value;		
	}
	
	
	/**************************************************************************
	*  This property gets or sets the _lName for the user
	**************************************************************************/
	public String get_lName(){		
		return _lName;		
	}	
	public void set_lName(String value){		
		_lName=value;		
	}
	
	/**************************************************************************
	*  This property gets or sets the _email for the user
	**************************************************************************/
	public String get_email(){		
		return _email;		
	}	
	public void set_email(String value){		
		_email=value;		
	}
	
	/**************************************************************************
	*  This property gets or sets the _receiveEmails for the user
	**************************************************************************/
	public boolean get_receiveEmails(){		
		return _receiveEmails;		
	}	
	public void set_receiveEmails(boolean value){		
		_receiveEmails=value;		
	}
	
	/**************************************************************************
	*  This property gets or sets the _ageRange for the user
	**************************************************************************/
	public int get_ageRange(){		
		return _ageRange;		
	}	
	public void set_ageRange(int value){		
		_ageRange=value;		
	}
	
	/**************************************************************************
	*  This property gets or sets the _gender for the user
	**************************************************************************/
	public int get_gender(){		
		return _gender;		
	}	
	public void set_gender(int value){		
		_gender=value;		
	}
	
	/**************************************************************************
	*  This property gets or sets the _guid for the user
	**************************************************************************/
	public String get_guid(){		
		return _guid;		
	}	
	public void set_guid(String value){		
		_guid=value;		
	}
	
	/**************************************************************************
	*  This property gets or sets the _origGUID for the user
	**************************************************************************/
	public String get_origGUID(){		
		return _origGUID;		
	}	
	public void set_origGUID(String value){		
		_origGUID=value;		
	}
	
	/**************************************************************************
	*  This property tells whether the _guid for the user is filled out
	**************************************************************************/
	public boolean has_guid(){
		// Both an empty string and the default "-1" count as having no guid.
		boolean retVal=false;
		
		if(_guid !=null && !_guid.equals("") && !_guid.equals("-1")){
			retVal=true;
		}
		
		return retVal;
	}

	@Override
	public String toString() {
		// Field order must match the parsing constructor: id, user name, password, first name,
		// last name, email, emails flag, age range, gender, guid, original guid, update flag.
		String retVal=_id + "~#~" + _userName + "~#~" + _password + "~#~"; 
		
		retVal+=_fName +"~#~" + _lName + "~#~" + _email + "~#~";
		
		if(_receiveEmails){
			retVal+="true" + "~#~";
		}
		else{
			retVal+="false" + "~#~";
		}
		
		retVal+=_ageRange+"~#~" + _gender +"~#~" + _guid+"~#~" +_origGUID+"~#~";
		
		// The closing separator leaves an empty last piece. split drops it, so the string reads
		// back as 12 fields, for example 5~#~bob~#~...~#~false~#~.
		retVal+=requiresupdate + "~#~";
		
		return retVal;
	}
}
