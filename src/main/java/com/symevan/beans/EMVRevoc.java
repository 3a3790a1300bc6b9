/*
 * Empty class that XStream maps to the XML element named revoc.
 */
package com.symevan.beans;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("revoc")
public class EMVRevoc {


}
