/*
 * Builds page link strings by joining the site root, a path prefix and numeric ids, and parses a
 * URI's path segments back into a ParsedPath. getParsedSegments matches the first two segments
 * against the same prefixes the builders use, then reads the ids. If the path is too short, has an
 * unknown prefix or has a non-numeric id, both type fields stay PT_UNKNOWN.
 */
package com.ixmeno.wb.utils;

import java.util.List;

/** class to create and parse links
 *
 */
public class UriMaker 
{
	public enum EPathType{PT_UNKNOWN, PT_IXMENO};
	public enum EContentType{ PT_UNKNOWN,
							 PT_IXMENO_WB_TOPIC,
							 PT_IXMENO_WB_COMMENT,
							 PT_IXMENO_SMS_SMS};

	public static final String	URI_IXMENO_SITE = "http://www.appsite.example/";
    public static final String	URI_IXMENO_WB_TOPIC = "wb/topic/";
    public static final String	URI_IXMENO_WB_COMMENT = "wb/comment/";
    public static final String	URI_IXMENO_SMS_SMS = "sms/sms/";
    
    
    /**
     * Inner non-static class, so creating one needs an enclosing UriMaker instance;
     * getParsedSegments makes a throwaway instance for this.
     */
    public class ParsedPath
    {
    	public EPathType	eType;
    	public EContentType eContType;
    	public long 		nId1;
    	public long 		nId2;
    	public String 		sString1;
    	public String 		sString2;
    }

    
    
	/** make uri string for wb topic page
	 * @param nId
	 * @return
	 */
	public static String getIxmenoWbTopicUriString(long nId)
	{
		return URI_IXMENO_SITE + URI_IXMENO_WB_TOPIC + nId;
	}
	
	/** make uri string for wb comment page
	 * @param nTopicId
	 * @param nCommentTimeStamp
	 */
	public static String getIxmenoWbCommentUriString(long nTopicId, long nCommentTimeStamp)
	{
		// Example: topic 7 and timestamp 1000 give the site root plus "wb/comment/7/1000", which
		// getParsedSegments reads back as nId1=7 and nId2=1000.
		return URI_IXMENO_SITE + URI_IXMENO_WB_COMMENT + nTopicId + "/" + nCommentTimeStamp;
	}
	
	/** make uri string for sms page
	 * @param nId
	 */
	public static String getIxmenoSmsSmsUriString(long nId)
	{
		return URI_IXMENO_SITE + URI_IXMENO_SMS_SMS + nId;
	}
	

	/** parse open url path
	 * @param oSegments
	 * @return
	 */
	public static ParsedPath getParsedSegments(List<String> oSegments)
	{
		UriMaker oUM = new UriMaker();
		ParsedPath oRes = oUM.new ParsedPath();
		oRes.eType = EPathType.PT_UNKNOWN;
		oRes.eContType = EContentType.PT_UNKNOWN;

		// Expects path segments without host, for example ["wb","topic","42"] for
		// getIxmenoWbTopicUriString(42). Extra trailing segments are ignored.
		int nSize = oSegments.size();
		if (nSize > 0)
		{
			String sSegment0= oSegments.get(0); 
			if(sSegment0.equals("wb") && (nSize>1))
			{
				String sSegment1 = oSegments.get(1); 
				if(sSegment1.equals("topic") && (nSize>2))
				try
				{
					// Long.valueOf throws NumberFormatException on a non-numeric segment, so the
					// type fields below are not set and only the error is logged.
					oRes.nId1 = Long.valueOf(oSegments.get(2));
					oRes.sString1 = oSegments.get(2);
					oRes.eType = EPathType.PT_IXMENO;
					oRes.eContType = EContentType.PT_IXMENO_WB_TOPIC; 
				}
				catch(Exception e)
				{
					Log.e(e.getMessage());
				}
				
				if(sSegment1.equals("comment") && (nSize>3))
				try
				{
					oRes.nId1 = Long.valueOf(oSegments.get(2));
					// If this second parse fails, nId1 has already been set even though both types
					// stay PT_UNKNOWN.
					oRes.nId2 = Long.valueOf(oSegments.get(3));
					
					oRes.sString1 = oSegments.get(2);
					oRes.sString2 = oSegments.get(3);
					oRes.eType = EPathType.PT_IXMENO;
					oRes.eContType = EContentType.PT_IXMENO_WB_COMMENT; 
				}
				catch(Exception e)
				{
					Log.e(e.getMessage());
				}
			}
			if(sSegment0.equals("sms") && (nSize>1))
			{
				String sSegment1 = oSegments.get(1); 
				if(sSegment1.equals("sms") && (nSize>2))
				try
				{
					oRes.nId1 = Long.valueOf(oSegments.get(2));
					oRes.sString1 = oSegments.get(2);
					oRes.eType = EPathType.PT_IXMENO;
					oRes.eContType = EContentType.PT_IXMENO_SMS_SMS; 
				}
				catch(Exception e)
				{
					Log.e(e.getMessage());
				}
			}
		}
		return oRes;
	}
}
