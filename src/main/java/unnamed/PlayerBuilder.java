/*
 * Collects the player's settings through chained setters, and build passes them with a fixed 2 *
 * 1024 * 1024 to a new CdnPlayer. Any value not set goes as null or false.
 */
package unnamed;

import android.content.Context;
import android.view.SurfaceView;

/**
 * Builds a CdnPlayer.
 */
public class PlayerBuilder {
	private final Context context;
	private AuthClient tokenProvider;
	private SurfaceView surfaceView;
	private String channelUrl;
	/**
	 * Stays false unless setPreferLowDefinition is called.
	 */
	private boolean preferLowDefinition;

	public PlayerBuilder(Context context) {
		this.context = context;
	}

	public PlayerBuilder setTokenProvider(AuthClient tokenProvider) {
		this.tokenProvider = tokenProvider;
		return this;
	}

	public PlayerBuilder setSurfaceView(SurfaceView surfaceView) {
		this.surfaceView = surfaceView;
		return this;
	}

	/**
	 * The server that stream maps are asked from.
	 */
	public PlayerBuilder setChannelUrl(String channelUrl) {
		this.channelUrl = channelUrl;
		return this;
	}

	/**
	 * True makes the player choose low definition streams first.
	 */
	public PlayerBuilder setPreferLowDefinition(boolean preferLowDefinition) {
		this.preferLowDefinition = preferLowDefinition;
		return this;
	}

	/**
	 * Each call makes a new CdnPlayer from the values set so far.
	 */
	public CdnPlayer build() {
		return new CdnPlayer(context, channelUrl, tokenProvider, surfaceView, 2 * 1024 * 1024, preferLowDefinition);
	}
}
