/*
 * Fades views in and out, converts between hex strings and bytes, reads a stream into text, signs
 * a string with a hex key and pulls two attributes from a result element in XML. signString builds
 * on the hex helpers: the key is decoded from hex by parseHexBytes and the MAC is encoded back to
 * hex by showHexBytes. The reading, signing and parsing helpers catch their exceptions and return
 * null instead, so callers must check for null.
 */
package se.valranor.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.Key;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class Utils {
    public static void animateAndHide(Context ctx, final View v, int anim){
        Animation a = AnimationUtils.loadAnimation(ctx, anim);
        v.startAnimation(a);
        a.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }
                public void onAnimationRepeat(Animation animation) {    
                }
                // INVISIBLE rather than GONE, so the view keeps its layout space after the
                // animation ends.
                public void onAnimationEnd(Animation animation) {
                    v.setVisibility(View.INVISIBLE);
                }               
            });        
    }
    
    public static void animateAndShow(Context ctx, final View v, int anim){
        Animation a = AnimationUtils.loadAnimation(ctx, anim);
        // Set visible before starting, so a view that was hidden is drawn while the animation
        // plays.
        v.setVisibility(View.VISIBLE);
        v.startAnimation(a);
    }
    
    public static byte[] parseHexBytes(String s)
        throws NumberFormatException {

        int N = s.length();
        int nbytes;
        byte [] bytes; 
        // Each byte needs two hex digits, so an odd length throws; an empty string yields an empty
        // array.
        if (N % 2 == 1)
            throw new NumberFormatException("parseHexBytes: input string length must be a power of 2");
            
        nbytes = N/2;
        bytes = new byte[nbytes];
            
        int bi = 0;
        for (int i=0; i<N; i+=2) {
            // Each pair is read in base 16 and narrowed to a byte, so "0aff" gives {10, -1}; a
            // pair that is not hex makes parseInt throw.
            bytes[bi++] = (byte) Integer.parseInt(s.substring(i,i+2), 16);
        } 
        return bytes;
    }
    
    public static String showHexBytes(byte [] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<bytes.length; i++) {
            // A negative byte is printed as its unsigned value, so -1 becomes "ff", which
            // parseHexBytes turns back into -1.
            sb.append(String.format(Locale.US, "%02x", bytes[i]));
        }
        return sb.toString();
    }
    
    public static String readAll(InputStream is)
    {
        try{
            StringBuffer data = new StringBuffer();
            while(true){
                int c = is.read();
                if(c == -1)
                    break;
                // Each byte becomes one char with no charset decoding, so byte 0xC3 becomes
                // U+00C3.
                data.append((char)c);
            }
            return data.toString();
        }catch(IOException e){
            
        }
        // Reached only when a read fails, and any text read up to then is discarded.
        return null;
    }
    
     public static String signString(String stringToSign, String hexKey) {
        String result = null;
        // Any failure here, such as an odd-length key, a non-hex key or an algorithm name the
        // platform lacks, leaves result null.
        try {
            byte[] key = Utils.parseHexBytes(hexKey);
            Key signingKey = new SecretKeySpec(key, "HMAC-SHA1");
            Mac mac = Mac.getInstance("HMAC-SHA1");
            mac.init(signingKey);
            byte[] res = mac.doFinal(stringToSign.getBytes("utf-8"));
            result = Utils.showHexBytes(res);
        } catch(Exception e) {
        }
        return result;
    }
    
    public static String[] parseSimpleXML(InputStream is, String key)
    {
        try{
            // Slot 0 holds identifier and slot 1 holds submit_id; both stay null unless a result
            // element carries both, and a later such element overwrites an earlier one.
            final String [] result = new String[] { null, null };
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser sp = factory.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // Never resolve external entities; they resolve to empty content
            xr.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            DefaultHandler handler = new DefaultHandler() {
                               
                public void startElement(String uri, String localName, String name,
                                         Attributes attributes) throws SAXException {
                    // Checks both the local and the qualified name, since a parser fills one or
                    // the other depending on whether it is namespace aware.
                    if(localName.equals("result") || name.equals("result")) {
                        String id = attributes.getValue("identifier");
                        String submit_id = attributes.getValue("submit_id");
                        if(id != null && submit_id != null)
                        {
                            result[0] = id;
                            result[1] = submit_id;
                        }
                    }
                }
            };
            
            xr.setContentHandler(handler);

            xr.parse(new InputSource(is));
            return result;
        }catch(Exception e){
            
        }
        // Null means parsing failed, unlike the array of two nulls returned when no element
        // matched.
        return null;
    }
}
