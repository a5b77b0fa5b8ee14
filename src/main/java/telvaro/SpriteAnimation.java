/*
 * Loads a packed sprite description from a stream and draws it from one image in GameWorld.images.
 * load fills, in order, the source regions, the frames, the timed sequences and finally each
 * frame's bounding size. Each frame is a list of four-byte commands that place one region with a
 * transform and an offset. paintFrame draws one frame through Engine.currentGraphics, and advance
 * draws the current step of a sequence and moves that sequence's step and tick counters on. load
 * must run before any other method, because every array is created there.
 */
package telvaro;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// SpriteAnimation – animated sprite sheet with sequence playback
public final class SpriteAnimation
{
	/**
	 * Index into GameWorld.images of the sheet that paintFrame draws from.
	 */
	int imageIndex;
	/**
	 * Four shorts per region: source x, y, width and height within the image, in the order
	 * paintFrame reads them.
	 */
	short[] frameRegions;
	/**
	 * Eight bytes per frame: bytes 0-3 are filled when the frame flag has bit 0x80, bytes 4-7 when
	 * it has 0x40, and otherwise they stay zero.
	 */
	byte[] frameOffsets;
	/**
	 * Per frame, four bytes per command: region index, transform bits, signed x offset and signed
	 * y offset.
	 */
	byte[][] frameCommands;
	/**
	 * Per sequence, two bytes per step: the frame index, then the number of ticks the step lasts.
	 */
	byte[][] sequences;
	byte[] sequenceLengths;
	byte[] sequenceFlags;
	/**
	 * Up to four extra shorts per sequence, stored from index sequence*4.
	 */
	short[] extraData;
	/**
	 * Two shorts per frame, bounding width then height, computed at the end of load.
	 */
	short[] frameSizes;
	/**
	 * Current step of each sequence, or -1 once a non-looping sequence has ended. New arrays are
	 * zeroed, so each sequence starts at step 0 after load.
	 */
	private short[] sequenceIndices;
	private short[] sequenceTicks;

	public final void load( DataInputStream src )
		throws IOException
	{
		this.imageIndex = src.readUnsignedShort();
		final int n_Regions = src.readUnsignedShort();
		final int n_RegionType = src.readByte() & 0xFF;

		// Each region takes four slots, so 10 regions need 40 shorts.
		this.frameRegions = new short[ n_Regions << 2 ];
		// type 0 stores region values as bytes, any other type as unsigned shorts
		if( n_RegionType == 0 ) {
			for( int i = 0; i < n_Regions; i++ ) {
				// Masking with 0xFF keeps each byte unsigned, in the range 0 to 255.
				this.frameRegions[ i * 4 ] = ( short )( src.readByte() & 0xFF );
				this.frameRegions[ i * 4 + 1 ] = ( short )( src.readByte() & 0xFF );
				this.frameRegions[ i * 4 + 2 ] = ( short )( src.readByte() & 0xFF );
				this.frameRegions[ i * 4 + 3 ] = ( short )( src.readByte() & 0xFF );
			}
		} else {
			for( int i = 0; i < n_Regions; ++i ) {
				// Casting an unsigned short to short turns values above 32767 negative.
				this.frameRegions[ i * 4] = ( ( short )src.readUnsignedShort() );
				this.frameRegions[ i * 4 + 1 ] = ( ( short )src.readUnsignedShort() );
				this.frameRegions[ i * 4 + 2 ] = ( ( short )src.readUnsignedShort() );
				this.frameRegions[ i * 4 + 3 ] = ( ( short )src.readUnsignedShort() );
			}
		}
		final int n_Sprites = src.readUnsignedShort();
		this.frameOffsets = new byte[ n_Sprites << 3 ];
		this.frameCommands = new byte[ n_Sprites ][];
		this.frameSizes = new short[ n_Sprites << 1 ];
		for( int i = 0; i < n_Sprites; ++i ) {
			// unused byte
			src.readUnsignedByte();
			final int n_SpriteFlags = src.readUnsignedByte();
			final int n_Commands = src.readUnsignedByte();
			this.frameCommands[ i ] = new byte[ n_Commands << 2 ];
			// The count byte caps a frame at 255 commands of four bytes each.
			src.read( this.frameCommands[ i ], 0, n_Commands << 2 );
			if( ( n_SpriteFlags & 0x80 ) != 0x0 ) {
				src.read( this.frameOffsets, i << 3, 4 );
			}
			if( ( n_SpriteFlags & 0x40 ) != 0x0 ) {
				src.read( this.frameOffsets, ( i << 3 ) + 4, 4 );
			}
		}
		final int n_Sequences = src.readUnsignedShort();
		this.sequenceLengths = new byte[ n_Sequences ];
		this.sequences = new byte[ n_Sequences ][];
		this.sequenceIndices = new short[ n_Sequences ];
		this.sequenceTicks = new short[ n_Sequences ];
		this.sequenceFlags = new byte[ n_Sequences ];
		this.extraData = new short[ n_Sequences << 2 ];
		int n_SequenceEntry;
		int n_SequenceSteps;
		for( int i = 0; i < n_Sequences; ++i ) {
			n_SequenceEntry = src.readUnsignedByte();
			n_SequenceSteps = src.readUnsignedByte();
			this.sequenceLengths[ i ] = ( byte )n_SequenceSteps;
			this.sequences[ i ] = new byte[ n_SequenceSteps << 1 ];
			src.read( this.sequences[ i ], 0, n_SequenceSteps << 1 );
			this.sequenceFlags[ i ] = ( byte )src.readUnsignedByte();
			// The entry byte covers the whole record, so what is left after the step bytes and two
			// single bytes is split into shorts. For example, entry 11 with 2 steps gives
			// (11-1-4-1)/2 = 2 extra values.
			int n_SequenceParams = ( n_SequenceEntry - 1 - ( n_SequenceSteps << 1 ) - 1 ) / 2;
			for( int j = 0; j < n_SequenceParams; ++j ) {
				this.extraData[ ( i << 2 ) + j ] = src.readShort();
			}
		}
		// The box starts at the origin, because all four bounds begin at 0. For example, one 10 by
		// 8 region at offset (-5, 3) gives width 5-(-5) = 10 and height 11-0 = 11. A frame with no
		// commands measures 0 by 0.
		for( int i = 0; i < this.frameSizes.length / 2; ++i ) {
			byte left = 0;
			int right = 0;
			byte top = 0;
			int bottom = 0;
			for( int j = 0; j < this.frameCommands[ i ].length; j += 4 ) {
				final int n_RegionWidth = this.frameRegions[ ( ( this.frameCommands[ i ][ j ] & 0xFF ) << 2 ) + 2 ];
				final int n_RegionHeight = this.frameRegions[ ( ( this.frameCommands[ i ][ j ] & 0xFF ) << 2 ) + 3 ];
				final byte n_xOffset = this.frameCommands[ i ][ j + 2 ];
				final byte n_yOffset = this.frameCommands[ i ][ j + 3 ];
				if( n_xOffset < left ) {
					left = n_xOffset;
				}
				if( right < n_xOffset + n_RegionWidth ) {
					right = n_xOffset + n_RegionWidth;
				}
				if( n_yOffset < top ) {
					top = n_yOffset;
				}
				if( bottom < n_yOffset + n_RegionHeight ) {
					bottom = n_yOffset + n_RegionHeight;
				}
			}
			this.frameSizes[ i << 1 ] = ( short )( right - left );
			this.frameSizes[ ( i << 1 ) + 1 ] = ( short )( bottom - top );
		}
	}

	public final int getSequenceFrame(
			final int n_SequenceIndex,
			final int n_FrameIndex )
	{
		// The frame byte is masked, so indices run from 0 to 255.
		return this.sequences[ n_SequenceIndex ][ n_FrameIndex << 1 ] & 0xFF;
	}

	/**
	 * Draws every command of a frame at anchor (n_U, n_V). With n_Hflip, each x offset is negated
	 * and transform bit 0x1 is toggled, so the whole frame mirrors about the anchor. With clip,
	 * the clip is reset for each piece; without it, the clip already set on Engine.currentGraphics
	 * applies.
	 */
	public final void paintFrame(
			final int n_U,
			final int n_V,
			final boolean n_Hflip,
			final int n_FrameIndex,
			final boolean clip )
	{
		final Image sprite = GameWorld.images[ this.imageIndex ];
		final int spriteWidth = sprite.getWidth();
		final int spriteHeight = sprite.getHeight();
		final byte[] array = this.frameCommands[ n_FrameIndex ];
		for( int i = 0; i < array.length; i += 4 ) {
			final int index = ( array[ i ] & 0xFF ) << 2;
			final int n_RegionFlags = array[ i + 1 ] & 0xFF;
			final short n_X = this.frameRegions[ index ];
			final short n_Y = this.frameRegions[ index + 1 ];
			int n_Width = this.frameRegions[ index + 2 ];
			int n_RegionHeight = this.frameRegions[ index + 3 ];
			int n_RenderedX = ( n_Hflip ? ( n_U - array[ i + 2 ] ) : ( n_U + array[ i + 2 ] ) );
			int n_RenderedY = n_V + array[ i + 3 ];
			final int flagBits = n_Hflip ? ( n_RegionFlags ^ 0x1 ) : n_RegionFlags;
			int n_LogicalWidth;
			int n_LogicalHeight;
			// Bit 0x4 turns the region a quarter turn, so its on-screen width is the region height
			// and its height the region width. The left shift then applies when bit 0x1 is clear,
			// the reverse of the unturned case.
			if( ( flagBits & 0x4 ) != 0x0 ) {
				n_LogicalWidth = n_RegionHeight;
				n_LogicalHeight = n_Width;
				if( ( flagBits & 0x1 ) == 0x0 ) {
					n_RenderedX -= n_RegionHeight;
				}
				if( ( flagBits & 0x2 ) != 0x0 ) {
					n_RenderedY -= n_Width;
				}
			} else {
				n_LogicalWidth = n_Width;
				n_LogicalHeight = n_RegionHeight;
				// A mirrored piece moves left by its width so that it covers the pixels left of
				// its offset. For example, offset 8 with n_Hflip at n_U 100 gives x 92, then 76
				// for a 16-wide region, so the piece spans 76 to 92.
				if( ( flagBits & 0x1 ) != 0x0 ) {
					n_RenderedX -= n_Width;
				}
				if( ( flagBits & 0x2 ) != 0x0 ) {
					n_RenderedY -= n_RegionHeight;
				}
			}
			int n_Transform = Sprite.TRANS_NONE;
			// Maps the three flag bits to the matching MIDP transform; any value outside 1 to 7
			// keeps TRANS_NONE.
			switch( flagBits ) {
				case 1: {
					n_Transform = Sprite.TRANS_MIRROR;
					break;
				}
				case 2: {
					n_Transform = Sprite.TRANS_MIRROR_ROT180;
					break;
				}
				case 3: {
					n_Transform = Sprite.TRANS_ROT180;
					break;
				}
				case 4: {
					n_Transform = Sprite.TRANS_ROT90;
					break;
				}
				case 5: {
					n_Transform = Sprite.TRANS_MIRROR_ROT270;
					break;
				}
				case 6: {
					n_Transform = Sprite.TRANS_MIRROR_ROT90;
					break;
				}
				case 7: {
					n_Transform = Sprite.TRANS_ROT270;
					break;
				}
			}
			// Trims the source rectangle to the image edge. A region starting at or past the edge
			// ends up with a size of 0 or less and is skipped by the test below.
			if( n_X + n_Width > spriteWidth ) {
				n_Width = spriteWidth - n_X;
			}
			if( n_Y + n_RegionHeight > spriteHeight ) {
				n_RegionHeight = spriteHeight - n_Y;
			}
			if( n_Width > 0 && n_RegionHeight > 0 ) {
				if( clip ) {
					// Pieces lying wholly outside 0 to 128 horizontally or 0 to 133 vertically are
					// not drawn at all.
					if( n_RenderedY > 133 || n_RenderedY + n_LogicalHeight < 0 || n_RenderedX > 128 || n_RenderedX + n_LogicalWidth < 0 ) {
						continue;
					}
					// Only the vertical extent is trimmed: a piece crossing 133 is clipped to end
					// there, and one starting above 0 is clipped to start at 0.
					if( n_RenderedY + n_LogicalHeight > 133 ) {
						Engine.currentGraphics.setClip( n_RenderedX, n_RenderedY, n_LogicalWidth, 133 - n_RenderedY );
					} else if( n_RenderedY < 0 ) {
						Engine.currentGraphics.setClip( n_RenderedX, 0, n_LogicalWidth, n_LogicalHeight + n_RenderedY );
					} else {
						Engine.currentGraphics.setClip( n_RenderedX, n_RenderedY, n_LogicalWidth, n_LogicalHeight );
					}
				}
				Engine.currentGraphics.drawRegion(
					sprite,
					n_X,
					n_Y,
					n_Width,
					n_RegionHeight,
					n_Transform,
					n_RenderedX,
					n_RenderedY,
					Graphics.TOP | Graphics.LEFT );
			}
		}
	}

	/**
	 * Draws the current step of sequence slot at (posX, posY), then counts one tick. It returns
	 * false without drawing once the sequence has ended, and false on the tick a non-looping
	 * sequence finishes; otherwise it returns true.
	 */
	public final boolean advance( final int slot, final int posX, final int posY,
	                              final int anchorFlags, final boolean flipX,
	                              final boolean flipY, final boolean loop )
	{
		if( this.sequenceIndices[ slot ] == -1 ) {
			return false;
		}
		final int n_FrameIndex = this.sequences[ slot ][ this.sequenceIndices[ slot ] << 1 ] & 0xFF;
		int n_X = posX;
		int n_Y = posY;
		// The anchor bits use frameSizes: 0x1 centres and 0x8 right-aligns horizontally, 0x2
		// centres and 0x20 bottom-aligns vertically. For example, a 20-wide frame with 0x1 at posX
		// 100 is drawn from x 90.
		if( ( anchorFlags & 0x1 ) != 0x0 ) {
			n_X -= this.frameSizes[ n_FrameIndex << 1 ] >> 1;
		} else if( ( anchorFlags & 0x8 ) != 0x0 ) {
			n_X -= this.frameSizes[ n_FrameIndex << 1 ];
		}
		if( ( anchorFlags & 0x2 ) != 0x0 ) {
			n_Y -= this.frameSizes[ ( n_FrameIndex << 1 ) + 1 ] >> 1;
		} else if( ( anchorFlags & 0x20 ) != 0x0 ) {
			n_Y -= this.frameSizes[ ( n_FrameIndex << 1 ) + 1 ];
		}
		// Drawn with clip false, so whatever clip the caller has set applies.
		this.paintFrame( n_X, n_Y, flipX, n_FrameIndex, false );
		this.sequenceTicks[ slot ]++;
		// A step lasting 3 ticks moves on at the third call, when ticks go 1, 2, 3; a duration of
		// 0 or 1 moves on at every call.
		if( this.sequenceTicks[ slot ] >= this.sequences[ slot ][ ( this.sequenceIndices[ slot ] << 1 ) + 1 ] ) {
			this.sequenceTicks[ slot ] = 0;
			this.sequenceIndices[ slot ]++;
			// Past the last step, a looping sequence wraps to 0. Otherwise the step becomes -1, so
			// later calls return false at once.
			if( this.sequenceIndices[ slot ] >= this.sequenceLengths[ slot ] ) {
				if( loop ) {
					this.sequenceIndices[ slot ] = 0;
				} else {
					this.sequenceIndices[ slot ] = -1;
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Largest bounding width among the frames a sequence uses, or 0 when the sequence has no
	 * steps.
	 */
	public final int getMaxWidth( final int n_AnimationIndex )
	{
		int n_FrameWidth = 0;
		for( int i = 0; i < this.sequenceLengths[ n_AnimationIndex ]; ++i ) {
			final int n_NextWidth;
			if( ( n_NextWidth = this.frameSizes[ ( this.sequences[ n_AnimationIndex ][ i << 1 ] & 0xFF ) << 1 ] ) > n_FrameWidth ) {
				n_FrameWidth = n_NextWidth;
			}
		}
		return n_FrameWidth;
	}
}
