package com.brameto.laguayutingtingoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Asks a LIVE stream's server for its status page, /7.html on the stream's scheme, host and port.
 * The page's body reads "currentlisteners,serverstatus,peaklisteners,maxlisteners,uniquelisteners,
 * bitrate,songtitle", where the song title may itself hold commas. A failure is told to the
 * listener (code -1 no answer, -3 a page of another form, else the HTTP status) before the empty
 * info.
 */
public class PlaylistMetadataTask extends MetadataLoadTask<String>
{
   public interface Listener
   {
      void onShoutcastInfo(ShoutcastInfo info);

      void onFailure(String message, int code);
   }

   static final int NO_ANSWER = -1;
   static final int BAD_PAGE = -3;
   private static final int TIMEOUT_MS = 15000;
   private static final int MAX_PAGE_SIZE = 16384;

   private final Listener listener;
   private String failureMessage;
   private int failureCode;

   public PlaylistMetadataTask(final Listener listener)
   {
      super(new MetadataLoadTask.Listener()
      {
         @Override
         public void onMetadataLoaded(final ShoutcastInfo info)
         {
            listener.onShoutcastInfo(info);
         }
      });
      this.listener = listener;
   }

   @Override
   protected ShoutcastInfo doInBackground(final String... uris)
   {
      HttpURLConnection connection = null;

      try
      {
         final URL streamUrl = new URL(uris[0]);
         final URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(),
            streamUrl.getPort(), "/7.html");

         connection = (HttpURLConnection)pageUrl.openConnection();
         connection.setConnectTimeout(TIMEOUT_MS);
         connection.setReadTimeout(TIMEOUT_MS);
         // A SHOUTcast server sends the stream itself, not the page, to a client that is no browser.
         connection.setRequestProperty("User-Agent", "Mozilla/5.0");

         final int status = connection.getResponseCode();
         if (status != HttpURLConnection.HTTP_OK)
         {
            return fail(connection.getResponseMessage(), status);
         }

         final String page = readPage(connection.getInputStream());
         final ShoutcastInfo info = parse(page);

         return info != null ? info : fail(page, BAD_PAGE);
      } catch (IOException e)
      {
         return fail(e.toString(), NO_ANSWER);
      } finally
      {
         if (connection != null)
         {
            connection.disconnect();
         }
      }
   }

   @Override
   protected void onPostExecute(final ShoutcastInfo info)
   {
      if (failureCode != 0)
      {
         listener.onFailure(failureMessage, failureCode);
      }

      super.onPostExecute(info);
   }

   private ShoutcastInfo fail(final String message, final int code)
   {
      failureMessage = message;
      failureCode = code;
      return ShoutcastInfo.empty();
   }

   // Reads at most MAX_PAGE_SIZE bytes, so a server that answers with its stream cannot hold the
   // task forever.
   private static String readPage(final InputStream in) throws IOException
   {
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      final byte[] buffer = new byte[4096];

      try
      {
         int count;
         while (out.size() < MAX_PAGE_SIZE && (count = in.read(buffer)) != -1)
         {
            out.write(buffer, 0, count);
         }
      } finally
      {
         in.close();
      }

      return out.toString("UTF-8");
   }

   // Returns null when the page has no body of seven comma-separated fields led by six numbers.
   private static ShoutcastInfo parse(final String page)
   {
      final String lower = page.toLowerCase(Locale.US);
      final int bodyTag = lower.indexOf("<body");
      final int bodyStart = bodyTag >= 0 ? lower.indexOf('>', bodyTag) + 1 : 0;
      final int bodyEnd = lower.indexOf("</body>", bodyStart);

      if (bodyTag < 0 || bodyStart == 0 || bodyEnd < 0)
      {
         return null;
      }

      final String[] fields = page.substring(bodyStart, bodyEnd).trim().split(",", 7);
      if (fields.length != 7)
      {
         return null;
      }

      final ShoutcastInfo info = new ShoutcastInfo();
      try
      {
         info.currentListeners = Integer.parseInt(fields[0].trim());
         info.serverStatus = Integer.parseInt(fields[1].trim());
         info.peakListeners = Integer.parseInt(fields[2].trim());
         info.maxListeners = Integer.parseInt(fields[3].trim());
         info.uniqueListeners = Integer.parseInt(fields[4].trim());
         info.bitrate = Integer.parseInt(fields[5].trim());
      } catch (NumberFormatException e)
      {
         return null;
      }
      info.songTitle = fields[6].trim();

      return info;
   }
}
