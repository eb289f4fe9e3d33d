// Stand-in for the UserVoice SDK configuration: holds the support site name.
package com.uservoice.uservoicesdk;

public class Config {
	final String site;

	public Config(String site) {
		this.site = site;
	}
}
