/*
 * Empty base class for parameter objects; AuthParams extends it.
 */
package com.quavador.params;

public class BaseParams {

	public BaseParams() {
		super();
	}
	
}
