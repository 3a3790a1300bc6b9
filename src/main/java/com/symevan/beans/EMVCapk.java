/*
 * Empty class that XStream maps to the XML element named capk.
 */
package com.symevan.beans;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("capk")
public class EMVCapk {


}
