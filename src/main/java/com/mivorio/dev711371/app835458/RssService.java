/*
 * Fetches one feed for each incoming intent on the IntentService worker thread and stores its
 * items for a channel. It reads the channel id, URL and flags from the extras, broadcasts a
 * starting action and records the refresh time in shared preferences. It then downloads the URL
 * over HTTP, unzipping it when the response says gzip, and hands the stream to a FeedParser. The
 * parser's element handlers are chosen by peeking at the first bytes, and it writes items through
 * a FeedWriter bracketed by begin() and end(). Afterwards, rows older than the recorded time may
 * be deleted, and a processed broadcast goes out once the static count of running feeds is back to
 * zero.
 */
package com.mivorio.dev711371.app835458;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.feed.parser.FeedParser;
import com.feed.parser.ParseException;
import com.feed.parser.handler.ElementHandler;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public class RssService extends IntentService {
    /**
     * Set from the CHANNEL_ID extra on each intent, then used as the FeedWriter's channel, the
     * preference key and the filter of the final delete.
     */
    private long channelId = -1;
    private String url = "";
    /**
     * Held weakly; postToast checks both the reference and the Handler it points to, so a toast is
     * dropped if either is null.
     */
    private WeakReference<Handler> handler = null;
    private FeedWriter updater = null;
    private FeedParserRegistry parserRegistry = new FeedParserRegistry();
    /**
     * Static, so it is shared by every instance. It is raised before a fetch and lowered after it,
     * and FEED_PROCESSED is broadcast only when it returns to zero.
     */
    private static int runningFeeds = 0;

    /**
     * Static and replaced on every fetch, it is set to null at the end of onHandleIntent so that
     * onDestroy only reaches a parser that is still in use.
     */
    private static FeedParser<FeedWriter> parser = null;
    
    public RssService() {
        super("RssService");
    }

    /**
     * Carries the message to the Handler's thread, where the Toast is built with the service as
     * its context.
     */
    final class ToastRunnable implements Runnable {
    	String message;
    	public ToastRunnable(String message) {
    		this.message = message;
    	}
    	
		public final void run() {
		    Toast.makeText(RssService.this, this.message, Toast.LENGTH_SHORT).show(); 
		}
    }

    /**
     * Called from the worker thread on every failure path; it does nothing if onCreate has not set
     * up the handler.
     */
    private void postToast(String message) {
    	if (handler != null) {
    		Handler h = handler.get();
    		if (h != null) {
    			h.post(new ToastRunnable(message));
    		}
    	}    	
    }

	/**
	 * An input stream whose skip() keeps skipping until the requested number of bytes has been skipped
	 * or the end of the stream is reached.
	 */
	final static class SkippingInputStream extends FilterInputStream {
		public SkippingInputStream(final InputStream wrappedin) {
			super(wrappedin);
		}
		
		/**
		 * Keeps calling the wrapped skip until n bytes are skipped. When that returns 0, it reads
		 * one byte to make progress or to detect the end. For example, skip(100): the first call
		 * skips 60, the next returns 0 and read() gives -1, so the loop breaks and 60 is returned.
		 */
		public long skip(long n) throws IOException {
			long s = 0;
			while (s < n) {
				long n2 = in.skip(n - s);
				if (n2 == 0) {
					// InputStream.skip() is allowed to return 0 but we need to make sure we aren't in an infinite loop where we never read all the data
					if (read() < 0) {
						// EOF encountered.
						break;
					} else {
						s++;
					}
				} else {
					s += n2;
				}
			}
			return s;
		}
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
        // Gets data from the incoming Intent.
        Bundle extras = intent.getExtras();
        // Reset first, so that an intent without extras does not reuse the previous intent's URL.
        url = "";
        if (extras != null) {
            // Gets the channel ID from the Intent
            channelId = extras.getLong("CHANNEL_ID");
            // May be null if the extra is absent, which is why the host check below tests for
            // null.
            url = extras.getString("URL");
            // Gets the flag to indicate whether the feed supports media attachments or not
            boolean supportsMedia = extras.getBoolean("MEDIA_SUPPORT");
			boolean flickrMode = extras.getBoolean("FLICKR_ACTIVITY", false);


            // Broadcast that this feed has started updating
            Intent stickyIntent = new Intent();
            stickyIntent.setAction("com.mivorio.dev711371.app835458.intent.action.FEED_STARTING");
            stickyIntent.addCategory(Intent.CATEGORY_DEFAULT);
            stickyIntent.putExtra("URL", url);
            stickyIntent.putExtra("STARTING", true);
            sendBroadcast(stickyIntent);

            runningFeeds++;


			// The same string is later the cutoff in the delete, where last_update is compared
			// against it as text.
			String rfc3339Date = DateParser.now();
			boolean fetched = false;
			String channelDateId = String.valueOf(channelId);
			// Keyed by the channel id as a string, so each channel keeps only its latest refresh
			// time.
			SharedPreferences prefs = getSharedPreferences("com.mivorio.dev711371.app835458.RssRefreshDates", MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putString(channelDateId, rfc3339Date);
					editor.commit();
				}
			}

			if (!flickrMode) {
				// The last flag is true only for a non-null, non-empty URL containing that host
				// string. begin() here and end() after the try are paired on this path.
				updater = new FeedWriter(getContentResolver(), channelId, supportsMedia, url != null && !url.equals("") && url.contains("www.pinterest.com"));
				updater.begin();
				
				// The user agent is set both as a system property and as a client parameter.
				System.setProperty("httpclient.useragent", "Mozilla/5.0 (com.mivorio.dev711371.app835458)");
				HttpClient httpClient = new DefaultHttpClient();
			    HttpParams params = httpClient.getParams();
                try {
					HttpGet request = new HttpGet(url);
	                // Socket timeout in milliseconds. This branch follows redirects; the other
	                // branch turns them off.
	                params.setParameter("http.socket.timeout", 10000);
	                params.setParameter("http.useragent", "Mozilla/5.0 (com.mivorio.dev711371.app835458)");
	                HttpClientParams.setRedirecting(params, true);
	                HttpResponse response = httpClient.execute(request);
	                InputStream in = response.getEntity().getContent();
	                final Header contentEncoding = response.getFirstHeader("Content-Encoding");
					// Only a Content-Encoding of exactly gzip, in any case, is unwrapped; other
					// encodings reach the parser unchanged.
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
						in = new GZIPInputStream(in);
					}
	                   
	                PushbackInputStream wrapper = null;
					try {
							// The pushback buffer holds 1024 bytes, the size of the peek below, so
							// every byte peeked can be pushed back.
							wrapper = new PushbackInputStream(new SkippingInputStream(in), 1024);
							// Peek at the start of the document to pick the parsers; if no known root element is found try RSS and Atom
							byte[] b = new byte[1024];
							// One read may return fewer than 1024 bytes, or -1 at once; only what
							// this single read returns is checked for the root markers.
							int l = wrapper.read(b);
							String s = new String(b);
							boolean isRdf = s.contains("<rdf:RDF");
							boolean isAtom = s.contains("<feed");
							boolean isRss = s.contains("<rss");
							// Pushes the peeked bytes back so the parser starts at the first byte
							// of the document. This is skipped when nothing was read.
							if (l > 0) wrapper.unread(b, 0, l);
							// When no marker is found, both the RSS and the Atom handlers are
							// added, and the parser works out which one fits.
							if (!isRdf && !isAtom && !isRss) {
								isRss = true;
								isAtom = true;
							}
							
							Object parserDefault = FeedParser.DEFAULT;
							ArrayList<ElementHandler> parsers = new ArrayList<ElementHandler>();
							// Handlers are added in the order RDF, RSS, Atom; RDF alone
							// contributes two handler sets.
							if (isRdf) {
								parserRegistry.addHandlers(parsers, new FeedParserRegistry.RdfHandler(), supportsMedia, true);
								parserRegistry.addHandlers(parsers, new FeedParserRegistry.SecondaryRdfHandler(), supportsMedia, true);
							}
							if (isRss) {
								parserRegistry.addHandlers(parsers, new FeedParserRegistry.RssHandler(supportsMedia), supportsMedia, true);
							}
							if (isAtom) {
								parserRegistry.addHandlers(parsers, new FeedParserRegistry.AtomHandler(), supportsMedia, true);
							}

			    			ElementHandler[] parserArray = parsers.toArray(new ElementHandler[parsers.size()]);
	                        
	                        parser = new FeedParser<FeedWriter>(parserArray);
	                        // Blocks until the whole stream is parsed, with the handlers writing
	                        // items through updater.
	                        parser.parse(wrapper, updater);
	                        // Reached only after a parse without exceptions; the delete of old
	                        // items depends on it.
	                        fetched = true;
	                } catch (ParseException pe) {
	                    // Any other exception from the peek or the parse falls to the next catch
	                    // and leaves fetched false.
	                    postToast(getString(R.string.error_parsing_xml));
						pe.getMessage();
	                } catch (Exception pe) {
						// Other failures while reading the feed are ignored
					} finally {
						// Both streams are closed even when parsing failed.
						if (wrapper != null) wrapper.close();
						in.close();
					}
	            } catch (UnknownHostException uhe) {
	                postToast(getString(R.string.unable_to_resolve_host));
	            } catch (IOException e) {
	                postToast(e.getMessage());
	            } catch (IllegalArgumentException e) {
	            	postToast(e.getMessage());
	            } catch (IllegalStateException ie) {
	                postToast(getString(R.string.invalid_url_unable_to_process_data));
	            }
	            // Called whatever the fetch's outcome, unless an exception type not caught above
	            // escapes.
	            updater.end();
			} else {
				// Flickr feeds are fetched without redirects and parsed as RSS with media support
				updater = new FeedWriter(getContentResolver(), channelId, true, false);
				updater.begin();

				System.setProperty("httpclient.useragent", "com.mivorio.dev711371.app835458");
				HttpClient httpClient = new DefaultHttpClient();
				HttpParams params = httpClient.getParams();
				try {
					HttpGet request = new HttpGet(url);
					params.setParameter("http.socket.timeout", 10000);
					HttpClientParams.setRedirecting(params, false);
					HttpResponse response = httpClient.execute(request);
					InputStream in = response.getEntity().getContent();
					final Header contentEncoding = response.getFirstHeader("Content-Encoding");
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
						in = new GZIPInputStream(in);
					}

					PushbackInputStream wrapper = null;
					try {
						// Unlike the other branch, there is no skipping wrapper and no peek; the
						// stream goes straight to the RSS handler.
						wrapper = new PushbackInputStream(in, 1024);

						Object parserDefault = FeedParser.DEFAULT;
						ArrayList<ElementHandler> parsers = new ArrayList<ElementHandler>();
						// Only the RSS handler set is added, with media on and the last argument
						// false instead of true.
						parserRegistry.addHandlers(parsers, new FeedParserRegistry.RssHandler(true), true, false);

						ElementHandler[] parserArray = parsers.toArray(new ElementHandler[parsers.size()]);

						parser = new FeedParser<FeedWriter>(parserArray);
						parser.parse(wrapper, updater);
						fetched = true;
					} catch (ParseException pe) {
						postToast(getString(R.string.error_parsing_xml));
					} catch (Exception pe) {
						// Other failures while reading the feed are ignored
					} finally {
						if (wrapper != null) wrapper.close();
						in.close();
					}
				} catch (UnknownHostException uhe) {
					postToast(getString(R.string.unable_to_resolve_host));
				} catch (IOException e) {
					postToast(e.getMessage());
				} catch (IllegalArgumentException e) {
					postToast(e.getMessage());
				} catch (IllegalStateException ie) {
					postToast(getString(R.string.invalid_url_unable_to_process_data));
				}
				// Closes the writer on this path too, whether or not parsing succeeded.
				updater.end();
			}

			// Decrement the number of running feeds and if there are no more feeds to fetch then broadcast that fact
            runningFeeds--;
            // Runs only when the feed was fetched and parsed. It deletes this channel's rows whose
            // last_update sorts before the time recorded at the start.
            if (fetched && extras.getBoolean("REMOVE_ITEMS_NOT_IN_FEED", false)) {
            	// The extras cannot be null here, because this whole block is inside the check on
            	// them.
            	getContentResolver().delete(
            			FeedContract.ItemsTable.CONTENT_URI, "channel_id= ? AND last_update < ?", new String[]{String.valueOf(channelId), rfc3339Date});
			}
			
            // Checked after both successful and failed fetches, since the counter is lowered on
            // every path.
            if (runningFeeds == 0) {
                // Broadcast that all feeds have completed updating
                stickyIntent = new Intent();
                stickyIntent.setAction("com.mivorio.dev711371.app835458.intent.action.FEED_PROCESSED");
                stickyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                stickyIntent.putExtra("URL", url);
                stickyIntent.putExtra("STARTING", false);
                sendBroadcast(stickyIntent);
            }

			// Release the parser
			if (parser != null) {
				parser = null;
			}
        }
    }

    @Override
	public void onDestroy() {
    	// Clears the parser's active flag before dropping the static reference, in case
    	// onHandleIntent is still using it.
    	if (parser != null) {
    		parser.active = false;
    		parser = null;
    	}
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();

        // Handler used to post toasts on the main thread
        handler = new WeakReference<Handler>(new Handler());
	}

}
