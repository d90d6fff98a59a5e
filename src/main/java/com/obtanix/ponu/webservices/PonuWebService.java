package com.obtanix.ponu.webservices;

import com.obtanix.ponu.PonuActivity;
import com.obtanix.ponu.components.Story;

import java.io.StringReader;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Downloads and parses one category's feed into stories.
 */
public class PonuWebService {

	public final String PONU_NEWS = "http://feeds.example/ponu/news.xml";
	public final String PONU_ENTERTAINMENT = "http://feeds.example/ponu/entertainment.xml";
	public String PONU_MUSIC = "http://feeds.example/ponu/music.xml"; 
	public final String PONU_FANFIC = "http://feeds.example/ponu/fanfiction.xml";
	public final String PONU_COMICS = "http://feeds.example/ponu/comic.xml";

	public PonuWebService() {

	}

	/**
	 * Returns null on any failure, because the catch swallows everything. Failures include an
	 * unknown category (new URL(null) throws), network errors and parse errors. Callers take null
	 * to mean "keep the old data".
	 */
	public List<Story> fetchStories(int category) {

		List<Story> content = null;
		try {

			URL url = new URL(getURL(category));

            // Get a SAXParser from the SAXPArserFactory
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();

            // Get the XMLReader of the SAXParser we created
            XMLReader xr = sp.getXMLReader();
            // Never resolve external entities from the downloaded feed
            xr.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // An empty source makes the parser read nothing for any external entity.
                    // Returning null would make it open the systemId itself.
                    return new InputSource(new StringReader(""));
                }
            });
            // Create a new ContentHandler and apply it to the XML-Reader
            PonuXMLParser handler = new PonuXMLParser();
            xr.setContentHandler(handler);
            
            // Parse the xml-data from our URL
            InputSource ins = new InputSource(url.openStream());
            
            xr.parse(ins);
            
            // Parsing has finished; the handler now provides the parsed stories.
            content = handler.getStories();

		} catch (Exception e) {

		}

		return content;
	}

	/**
	 * Only indexes 0 to 4 have a feed. Any other index gives null.
	 */
	private String getURL(int category) {
		String url;

		switch (category) {
		case PonuActivity.NEWS:
			url = PONU_NEWS;
			break;
		case PonuActivity.ENTERTAINMENT:
			url = PONU_ENTERTAINMENT;
			break;
		case PonuActivity.MUSIC:
			url = PONU_MUSIC;
			break;
		case PonuActivity.FANFIC:
			url = PONU_FANFIC;
			break;
		case PonuActivity.COMICS:
			url = PONU_COMICS;
			break;

		default:
			url = null;
		}

		return url;
	}
}
