/*
 * Fetches a locale-specific news XML feed in the background and reads the news id, link and image
 * URL from it. It then returns the image bytes, either from a file in the app cache directory or
 * freshly downloaded. doInBackground drives every step: it loads the last image URI and ETag from
 * shared preferences, then fetches and parses the feed through buildURIWithQueryString and
 * createHttpConnection. Next it reuses, revalidates or downloads the image, and finally writes the
 * URI and ETag back. onPostExecute passes the result to NotificationCenter on the UI thread, and a
 * static flag shared by all instances turns caching off once a preference or cache write fails.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

public class DownloadNewsTask extends AsyncTask<Void, Void, Messages.MsgNewsPanelResultData> {
	private static final String cacheFileName = "news-image.png";
	/**
	 * When true, the result carries only the feed metadata and status 1, never image bytes.
	 */
	private boolean metadata_only = false;
	/**
	 * URI and ETag of the image held in the cache file; they are loaded from and saved to shared
	 * preferences so they still describe the file on later runs.
	 */
	private String lastImageUri = null;
	private String imageETag = null;
	private Context context = null;
	/**
	 * Static, so one preference or cache-write failure disables caching for every later task in
	 * the process; nothing shown resets it.
	 */
	private static boolean isCacheDisabled = false;
	
	public DownloadNewsTask(Context ctx, boolean metaOnly) {
		super();
		metadata_only = metaOnly;
		context = ctx;
	}
	
	@Override
	protected Messages.MsgNewsPanelResultData doInBackground(Void... params) {
		// These defaults are returned unchanged if the feed cannot be fetched: status 0, id -1,
		// empty link and no image.
		Messages.MsgNewsPanelResultData resultData = new Messages.MsgNewsPanelResultData();
		resultData.news_link = "";
		resultData.status = 0;
		resultData.news_id = -1;
		resultData.image = null;
		resultData.image_length = 0;
		
		InputStream newsStream = null;
        try {
        	// A failure here only disables the cache; the feed is still fetched.
        	SharedPreferences sp = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
			lastImageUri = sp.getString("news-image-uri", null);
			imageETag = sp.getString("news-image-etag", null);
        } catch (Exception exc) {
        	isCacheDisabled = true;
        }
        
		try {
			String uriString = buildURIWithQueryString("http://news.example/webservices/news/index.aspx");
			newsStream = createHttpConnection(uriString);
			// A null stream (non-200 reply or connection error) skips parsing and the image, but
			// the preference write below still runs.
			if(newsStream != null) {
				String img_uri = null;
				int length = 0;
				File cache_file = null;
				boolean cached_file_exists = false;
				boolean used_etag = false;
				ByteBuffer imageBuffer = null;
				XmlPullParser xmlParser = Xml.newPullParser();
		        xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		        xmlParser.setInput(newsStream, null);
		        int tag = xmlParser.getEventType();

		        while (tag != XmlPullParser.END_DOCUMENT) {
		            switch (tag) {
		            case XmlPullParser.START_TAG:
		                // Any start tag with an id attribute is matched, whatever its element
		                // name, and a later tag with the same id overwrites the earlier value. A
		                // non-numeric NewsId content throws into the outer catch, so the result
		                // keeps only the fields set before it.
		                String rel = xmlParser.getAttributeValue(null, "id");
		                if(rel != null) {
		                	if(rel.equals("NewsId"))
		                		resultData.news_id = Integer.parseInt(xmlParser.getAttributeValue(null, "content"));
		                	else if(rel.equals("NewsLink"))
		                		resultData.news_link = xmlParser.getAttributeValue(null, "href");
		                	else if(rel.equals("NewsImg"))
		                		img_uri = xmlParser.getAttributeValue(null, "src");
		                }
		                break;
		            }
		            tag = xmlParser.next();
		        }
		        boolean download_news_image = true; 
		        if(metadata_only)
		        	download_news_image = false;
		        // a missing cached copy, or one that can be revalidated by its ETag, forces a download
		        if(img_uri != null && !isCacheDisabled) {
					cache_file = new File(context.getCacheDir(), cacheFileName);
					// Example: if the file exists and the feed names the same image URI as the
					// stored one, the copy counts as cached; a different URI makes it stale even
					// though the file is there.
					cached_file_exists = (cache_file.exists() == true && lastImageUri != null && lastImageUri.equals(img_uri) == true);
					used_etag = (cached_file_exists && imageETag != null);
					if(cached_file_exists == false || used_etag == true)
						download_news_image = true;
				}
				// This stays false only when metadata_only is set and there is no image URI, the
				// cache is disabled, or a matching cached file has no stored ETag; such a result
				// reports status 1 with no image.
				if(download_news_image == false) {
					resultData.status = 1;
				}
				else {
					if(cached_file_exists == true) {
						try {
							if(metadata_only == false) {
								// read the cached image
								length = (int)cache_file.length();
								// An empty cache file counts as missing, so the image is
								// downloaded again.
								cached_file_exists = (length > 0);
								if(cached_file_exists) {
									byte[] buffer = new byte[256];
									imageBuffer = ByteBuffer.allocateDirect(length);
									int length_remain = length;
									FileInputStream fis = new FileInputStream(cache_file);
									do {
										// Any failure in this loop, including one thrown by put,
										// is caught below and treated as no cached copy, which
										// forces a fresh download without If-None-Match.
										int loaded = fis.read(buffer, 0, 256);
										imageBuffer.put(buffer, 0, loaded);
										length_remain -= loaded;
									} while(length_remain > 0);
									fis.close();
								}
							}
						} catch (Exception exc_cache) {
							cached_file_exists = false;
							imageBuffer = null;
						}
					}
					// Without a stored ETag, a valid cached copy is used as it is and no image
					// request is made.
					boolean revalidate_by_etag = cached_file_exists && used_etag;
					
					// download when there is no usable cached copy or it has to be revalidated by its ETag
					if((cached_file_exists == false) || revalidate_by_etag == true)
					{
						boolean image_downloaded = false;
						String downloaded_etag = null;
						FileOutputStream fos = null;
						InputStream is = null;
						try {
							// If the feed gave no image URI, new URL throws, the exception is
							// printed and the result has no image.
							URL imageUrl = new URL(img_uri);
					        HttpURLConnection conn= (HttpURLConnection)imageUrl.openConnection();
					        conn.setRequestMethod("GET");
					        // With If-None-Match set, a 304 reply leaves imageBuffer and length as
					        // read from the cache, so the cached bytes are still returned.
					        if(cached_file_exists && used_etag)
					        	conn.setRequestProperty("If-None-Match", imageETag);
					        conn.connect();
					        int response = conn.getResponseCode();
					        if(response == HttpURLConnection.HTTP_OK) {
					        	byte[] buffer = new byte[256];
								int declared_length = conn.getContentLength();
								ByteArrayOutputStream received = new ByteArrayOutputStream();
					            is = conn.getInputStream();
					            //From header we get eTag
					            downloaded_etag = conn.getHeaderField("eTag");
					            
					            int loaded;
					            while((loaded = is.read(buffer, 0, 256)) != -1) {
					            	received.write(buffer, 0, loaded);
					            }
							
					            // Example: a Content-Length of 5000 with 4800 bytes received
					            // rejects the body and keeps any cached buffer; an absent length
					            // (-1) accepts whatever arrived.
					            if(declared_length < 0 || declared_length == received.size()) {
					            	length = received.size();
					            	imageBuffer = ByteBuffer.allocateDirect(length);
					            	imageBuffer.put(received.toByteArray());
					            	imageBuffer.rewind();
					            	image_downloaded = true;
					            }
					        }
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
				            if(is != null)
				            	is.close();							
						}
						
						// store the downloaded image in the cache
						if(image_downloaded) {
							try {
								File cache_file_out = new File(context.getCacheDir(), cacheFileName);
								fos = new FileOutputStream(cache_file_out, false);
						        // Copies length bytes out of the rewound buffer in 256-byte
						        // chunks, so a 600-byte image is written as 256, 256 and 88.
						        int length_remain = length;
								byte[] buffer = new byte[256];
						        do {
						        	int pos = buffer.length;
						        	if(length_remain < pos)
						        		pos = length_remain;
						        	imageBuffer.get(buffer, 0, pos);
						        	fos.write(buffer, 0, pos);
						        	length_remain -= pos;
						        } while(length_remain > 0);
						        fos.close();
						        // The URI and ETag are updated only after a complete write, so
						        // preferences never point at an image whose write failed.
						        lastImageUri = img_uri;
						        // the new ETag is kept only with the image it belongs to
						        imageETag = downloaded_etag;
							} catch (Exception exc_write) {
								//disable cache for next calls
								isCacheDisabled = true;
								// cache_file is non-null only when the cache was enabled at the
								// earlier check; in that case the partly written file is removed.
								if(cache_file != null) {
									try {
										cache_file.delete();
									} catch (Exception e) {
									}
								}
							} finally {
								if(fos != null)
									fos.close();								
							}
						}
					}
					if(metadata_only == false) {
						resultData.image = imageBuffer;
						resultData.image_length = length;
						// Status is 1 only when some bytes are available; for example, a rejected
						// download with no cached copy gives status 0.
						resultData.status = (imageBuffer != null && length > 0) ? 1 : 0;
					} else {
						// Metadata-only results drop any buffer read or downloaded above, though
						// the cache file and stored URI may still have been updated.
						resultData.status = 1;
						resultData.image = null;
						resultData.image_length = 0;
					}
				}
			}
			try {
				// This runs even when the feed request failed, writing back the values loaded
				// earlier; a failure disables the cache for later tasks.
				SharedPreferences.Editor editor = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit();
				editor.putString("news-image-uri", lastImageUri);
				editor.putString("news-image-etag", imageETag);
				editor.commit();
			} catch (Exception exc) {
				isCacheDisabled = true;
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if(newsStream != null) {
				try {
					newsStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// drop the context reference
		context = null;
		return resultData;
	}

    /**
     * Opens a GET connection and returns its body stream only for HTTP 200; any other status or
     * any exception gives null. The caller closes the stream.
     */
    private InputStream createHttpConnection(String uriString) {
    	  InputStream inputStream = null;
    	try {
            URL url = new URL(uriString);
            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestMethod("GET");
            httpConnection.connect();

            if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Get the input stream of the response
                inputStream = httpConnection.getInputStream();
            }
    	}
    	catch(Exception exc) {
    		exc.printStackTrace();
    		inputStream = null;
    	}
		return inputStream;
	}
    
    /**
     * Appends the default locale's country code, so for country DE the result is the base URL
     * followed by ?locale=DE; US is used only if reading the locale throws.
     */
    private String buildURIWithQueryString(String initial) {
    	String country = "US";
    	try {
    		country = Locale.getDefault().getCountry();
    	} catch(Exception exc) {
    		
    	}
    	return String.format("%s?locale=%s", initial, country);
    }
    
    /**
     * Runs on the UI thread after doInBackground and forwards the whole result, image buffer
     * included, as a Msg_NewsPanel_Result message.
     */
    @Override
    protected void onPostExecute(Messages.MsgNewsPanelResultData result) {
    	NotificationCenter.sendMessageThreadSafe(Messages.Msg_NewsPanel_Result, result, 0, 0);
    }
}
