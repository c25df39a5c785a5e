/*
 * Holds page data: URLs, scroll values, a styles string and the last reading location.
 */
package com.ralsarix.litpubsharedcode;

import java.util.ArrayList;
import java.util.List;

public class PageModel {
    public ArrayList<String> urls = new ArrayList<String>();
    public List<String> scrolls;
    public String styles;
    public LastLocationModel lastLocation;
}
