/*
 * Fills a fixed 128 by 160 canvas with flat grey, and maps four fixed string keys to images from
 * ResourceLoader. Any other key returns null. The show and hide hooks only defer to the
 * superclass.
 */
package telvaro;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.Badge;
import unnamed.GameCanvas;
import unnamed.ResourceLoader;

final class BackgroundScreen extends GameCanvas
{
	BackgroundScreen(final int nWidth_, final int nHeight_) {
		super( 128, 160 );
	}

	@Override
	public final Image getImage( final String nFilename_ )
	{
		// The keys are compared with equals on the argument, so a null key throws
		// NullPointerException rather than returning null.
		if( nFilename_.equals( "27787" ) ) {
			return ResourceLoader.getImage(18);
		} else if( nFilename_.equals( "26162" ) ) {
			return ResourceLoader.getImage(19);
		} else if( nFilename_.equals( "24171" ) ) {
			return ResourceLoader.getImage(20);
		} else if( nFilename_.equals( "LOG" ) ) {
			return ResourceLoader.getImage(21);
		} else {
			return null;
		}
	}

	@Override
	public final void paint( final Graphics g )
	{
		g.setColor( 0xA5A5A5 );
		g.fillRect( 0, 0, 128, 160 );
	}

	@Override
	protected final void onShow( final Badge badge )
	{
		super.onShow( badge );
	}

	@Override
	protected final void onHide( final Badge badge )
	{
		super.onHide( badge );
	}
}
