/*
 * Empty class that XStream maps to the XML element named capks.
 */
package com.symevan.beans;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("capks")
public class EMVCapks {


}
