/*
 * Fixed set of data center identifiers, declared as enum constants.
 */
package s3.commons.net;

public enum DataCenter {
	sea3,sea5,sea19,sea31,vdc,iad5,iad6,dub2,dub3,dub4;
	
}
