package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the factory to create interactive components from
 * Json data. {@link instanciate} is the entry-point.
 *
 */
public class MozzoIAComponentFactory {
    
    /**
     * 
     * @param context
     * @param jsonComponent JSON data corresponding to an interactive component
     * @param mzFile
     * @param page
     * @param magView
     * @return A new instance of the class corresponding to the interactive component type held by jsonComponent.
     * If the type does not correspond to an implemented class, null is returned.
     * @throws JSONException Thrown when jsonComponent does not contain "Type" information.
     */
    public static MozzoIAComponent instanciate(Context context, JSONObject jsonComponent, MozzoMzFile mzFile, MozzoPage page, MozzoMagView magView) throws JSONException
    {
        MozzoIAComponent retVal = null;
        
        String type = jsonComponent.getString("Type");
        
        if (type.equals("Go to page"))
            retVal = new MozzoIAC_GoToPage(context, jsonComponent, mzFile);
        else if (type.equals("Web container"))
        	retVal = new MozzoIAC_Web(context, jsonComponent, mzFile);
        else if (type.equals("Video container"))
        	retVal = new MozzoIAC_Video(context, jsonComponent, mzFile);
        else if (type.equals("Button to container"))
        	retVal = new MozzoIAC_Button(context, jsonComponent, mzFile, page, magView);
        else if (type.equals("Picture container"))
        	retVal = new MozzoIAC_Diapo(context, jsonComponent, mzFile);
        else if (type.equals("Popup for articles"))
        	retVal = new MozzoIAC_Popup(context, jsonComponent, mzFile);
        else if (type.equals("Audio container"))
            retVal = new MozzoIAC_Audio(context, jsonComponent, mzFile);
        else if (type.equals("Image 360 container"))
            retVal = new MozzoIAC_Panorama(context, jsonComponent, mzFile);
        else if (type.equals("3D container"))
            retVal = new MozzoIAC_3DObject(context, jsonComponent, mzFile);
        else if (type.equals("Text region"))
            retVal = new MozzoIAC_Text(context, jsonComponent, mzFile);
        else if (type.equals("Button to popup"))
            retVal = new MozzoIAC_Tooltip(context, jsonComponent, mzFile);
        else if (type.equals("HTML 5 container"))
            retVal = new MozzoIAC_HTML5(context, jsonComponent, mzFile);
        
        return retVal;
    }
}
