package EldaVan;

import java.util.Vector;

/**
 * <p>Description: <br>
 * Implements a loader for a saved feed URL (including rsbcache://local/mem and rsbcache://local/disk locally cached ones)
 * </p>
 */

public class SavedFeedLoader implements FeedLoader
{
    
    private String suffix = "";
    private String baseUrl ="";
    private String fullUrl;
    
    
    public SavedFeedLoader(String url)
    {
    
        baseUrl = url;
    }
    

    @Override
    public void load(HttpContext fc, boolean bp) throws ConfigException
    {
        // compute full url
        fullUrl = baseUrl + suffix;
        
        Vector data = null;
        
        // indexOf is used, so the prefix may appear anywhere in the URL. The memory prefix is
        // checked before the disk one.
        if (fullUrl.indexOf("rsbcache://local/mem/") != -1)
        {
            data = (Vector)fc.memoryFeeds.get(fullUrl);
        }
        else if (fullUrl.indexOf("rsbcache://local/disk/") != -1)
        {
            // local disk
            String rsac = fullUrl.substring("rsbcache://local/disk/".length());
            // The part after the prefix is unescaped into the cache name. It is read as persistent
            // UTF-8 data relative to the path on top of the stack.
            String name = StringUtils.unescape(rsac);
            int encoding = FeedCache.UTF8;
            
            FeedCache acdata = new FeedCache((String)fc.pathStack.peek(), name);
            acdata.cacheName = StringUtils.unescape(rsac);
            acdata.encoding = encoding;
            acdata.storage = FeedCache.PERSISTENT;
            acdata.load(fc);
            
            data = acdata.getRows();
        }
        else
        {
            // invalid cache url
            throw new ConfigException("rsb:saved_feed", "The URL specified '" + fullUrl + "', is not a valid FeedStation saved feed URL.");
        }

        // An empty feed is not an error; it just adds no rows.
        if (data == null)
        {
            throw new ConfigException("rsb:saved_feed", "The feed '" + fullUrl + "' is not one of the saved feeds.");    
        }
        else
        {
            // convert to a single result row collection
            if (data.size() > 0)
            {
                // The first saved row becomes the summary and the rest become rows. A single saved
                // row yields only a summary.
                ResultRow summary = fc.getSummaryRow();
                ResultRow row = fc.getRow();
                
                // first time we need to do a copy... to avoid a view
                // here we treat the first row as the summary
                summary.copyFrom((ResultRow)data.get(0), true);
                
                for ( int i = 1; i< data.size(); i++)
                {
                    ResultRow r = (ResultRow)data.get(i);
                    // The same row object is reused, so it is cleared before each copy to keep
                    // fields from the previous row out.
                    row.clear("*");
                    row.copyFrom(r, true);
                    fc.addRow(row);
                }
                
            }
        }


    }
}
