/*
 * Empty class that XStream maps to the XML element named terminal.
 */
package com.symevan.beans;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("terminal")
public class Terminal {


}
