package com.obtanix.ponu.webservices;

import com.obtanix.ponu.components.Story;

import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler in which each <entry> element becomes one Story.
 */
public class PonuXMLParser extends DefaultHandler {

	// Store parsed stories in a list
	private List<Story> validStories;
	// Used to store data while parsing
	private StringBuilder rssTextAccumulator;
	
	// Used for storing parsed story data
	private String title;
	private String content;
	private String published;
	private String origLink;
	private String author;
	private String source;
	private String imagePath;

	public PonuXMLParser() {

	}
    // Getter for retrieving parsed stories
	public List<Story> getStories() {

		// Null until startDocument has run. Each parsed document gets a new list.
		return validStories;
	}

    // Called when parser starts document - perform initialization here
	@Override
	public void startDocument() throws SAXException {
		validStories = new LinkedList<Story>();
		// One element's text can arrive across several characters() calls. It is gathered here and
		// read at endElement.
		rssTextAccumulator = new StringBuilder();
	}
    // Called when the parser starts parsing an XML element
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// Fields are reset for every entry, so an entry missing an element gets "" instead of the
		// previous entry's value.
		if (localName.equals("entry")) {
			title = "";
			content = "";
			published = "";
			origLink = "";
			author = "";
			source = "";
			imagePath = "";

		} else if (localName.equals("thumbnail")) {
			// getValue returns null if the thumbnail has no url attribute, so imagePath can be
			// null. The text buffer is not reset for this element.
			imagePath = atts.getValue("url");
		} else {
			// None of the rest of the elements have attributes we need, so we
			// set up the rssTextAccumulator to grab the text contents of the
			// element
			rssTextAccumulator.setLength(0);
		}
	}
    // Called when there's character data within an element
	@Override
	public void characters(char[] ch, int start, int length) {
		// We aren't doing anything with element attributes, so we'll just
		// append all of the character data within the scope of the element and
		// cache it for processing once we reach the end of the element
		rssTextAccumulator.append(ch, start, length);
	}
    // Called when parser ends processing an element
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		// The end of the <entry> element means that we can process all the
		// elements that were found, so we'll add this story to our list
		if (localName.equals("title")) {
			// Text is stored raw, without trimming. It is everything gathered since the last start
			// tag other than entry or thumbnail.
			title = rssTextAccumulator.toString();
		} else if (localName.equals("published")) {
			published = rssTextAccumulator.toString();
		} else if (localName.equals("content")) {
			content = rssTextAccumulator.toString();
		} else if (localName.equals("origLink")) {

			origLink = rssTextAccumulator.toString();
			// Source depends only on origLink, so an entry without one keeps source "".
			source = checkFeedSource(origLink);

		} else if (localName.equals("author")) {
			author = rssTextAccumulator.toString();
		} else if (localName.equals("entry")) {
			// Stories are created only when an entry closes. Elements outside any entry change
			// fields but add nothing.
			Story s = new Story(null, title, content, imagePath, source, author, origLink, published);
			validStories.add(s);
		}
	}
    // Called when document ends - used for cleanup
	@Override
	public void endDocument() throws SAXException {
	}

    // Based on URL, determine feed source and return it to endElement
	private String checkFeedSource(String feedURL) {
		// The first matching substring wins, and matching is case-sensitive. A link containing
		// "youtube" gives "Youtube", "YouTube" matches nothing, and no match gives "".
		return feedURL.contains("equestriadaily") ? "Equestria Daily"
				: feedURL.contains("derpynews") ? "Derpy Hooves News"
						: feedURL.contains("derpynews") ? "Derpy Hooves News"
								: feedURL.contains("thedailyoat") ? "The Daily Oat"
										: feedURL.contains("fimfiction") ? "FIMFiction"
												: feedURL
														.contains("deviantart") ? "Deviantart"
														: feedURL
																.contains("equestriagaming") ? "Equestria Gaming"
																: feedURL
																		.contains("roundstable") ? "The Round Stable"
																		: feedURL
																				.contains("equestriaconfidential") ? "Equestria Confidential"
																				: feedURL
																						.contains("youtube") ? "Youtube"
																						: feedURL
																								.contains("eqbeats") ? "EQBeats"
																								: feedURL
																										.contains("everfree") ? "Everfree News"
																										: "";
	}
}
