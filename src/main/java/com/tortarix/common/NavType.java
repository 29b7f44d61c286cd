/*
 * Lists the navigation modes that AppState.navType can take.
 */
package com.tortarix.common;

public enum NavType {
	NAVTYPENon,
	NAVTYPEWalker
}
