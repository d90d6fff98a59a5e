/*
 * Checks PonuXMLParser in two ways: through PonuWebService.fetchStories against the served news
 * feed, and directly on an inline Atom string given to a namespace-aware SAX reader. The first
 * test covers every field of a parsed entry and the null result for a category with no feed. The
 * second covers how the source name is derived from fb:origLink and the empty strings given for
 * missing elements.
 */
package com.obtanix.ponu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obtanix.ponu.components.Story;
import com.obtanix.ponu.webservices.PonuWebService;
import com.obtanix.ponu.webservices.PonuXMLParser;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class PonuXMLParserTest {

    @Test
    public void aFetchedFeedGivesEachEntrysFieldsAndAnUnknownCategoryNothing() throws Exception {
        List<Story> stories;
        try (Device.Feeds feeds = new Device.Feeds()) {
            stories = new PonuWebService().fetchStories(PonuActivity.NEWS);
            // A category equal to NUMBER_OF_CATEGORIES has no feed, and fetchStories returns null
            // for it rather than an empty list.
            assertNull(new PonuWebService().fetchStories(PonuActivity.NUMBER_OF_CATEGORIES));
        }

        assertEquals(2, stories.size());
        Story story = stories.get(0);
        assertEquals("Princess Parade Draws Record Crowd", story.getTitle());
        assertEquals("The spring parade filled every street of the city, and organisers say next year will be bigger.",
                story.getContent());
        assertEquals("2013-03-05T09:30:00Z", story.getPubdate());
        assertEquals("Sethisto", story.getAuthor());
        assertEquals("http://feeds.example/equestriadaily/2013/03/parade", story.getLink());
        assertEquals("Equestria Daily", story.getSource());
        // Straight from the parser, the image path is the remote URL. Stories read back in the
        // activity hold a file name under ponu/content instead.
        assertEquals("http://feeds.example/ponu/img/news1.png", story.getImgpath());
    }

    @Test
    public void theSourceNameFollowsTheLinkAndAnEntryMissingElementsGetsEmptyFields() throws Exception {
        String feed = "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:fb='http://rssnamespace.org/feedburner/ext/1.0'>"
                + "<entry><title>A</title><fb:origLink>http://eqbeats.org/track/1</fb:origLink></entry>"
                + "<entry><title>B</title><fb:origLink>http://www.youtube.com/watch?v=1</fb:origLink></entry>"
                + "<entry><title>C</title><fb:origLink>http://www.YouTube.com/watch?v=1</fb:origLink></entry>"
                + "<entry><content>only text</content></entry></feed>";
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness makes the reader report fb:origLink with its namespace and local
        // name separately, as the parser is fed in real fetches.
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        PonuXMLParser parser = new PonuXMLParser();
        reader.setContentHandler(parser);
        reader.parse(new InputSource(new StringReader(feed)));

        List<Story> stories = parser.getStories();
        assertEquals("EQBeats", stories.get(0).getSource());
        assertEquals("Youtube", stories.get(1).getSource());
        assertEquals("", stories.get(2).getSource());
        Story bare = stories.get(3);
        // An entry with no title, link or image gets empty strings rather than nulls, and its
        // content is still read.
        assertEquals("", bare.getTitle());
        assertEquals("", bare.getSource());
        assertEquals("", bare.getImgpath());
        assertEquals("only text", bare.getContent());
    }
}
