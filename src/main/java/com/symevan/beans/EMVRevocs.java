/*
 * Empty class that XStream maps to the XML element named revocs.
 */
package com.symevan.beans;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("revocs")
public class EMVRevocs {

}
