/*
 * Empty class that XStream maps to the XML element named apps.
 */
package com.symevan.beans;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("apps")
public class EMVApps {


}
