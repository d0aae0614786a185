package com.valdatia.testdrive.render;

import android.graphics.Bitmap;
import android.opengl.GLES10;
import android.opengl.GLES11;
import android.opengl.GLUtils;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * A {@link Mesh} instance stores a list of vertices and optionaly indices
 * describing all or a part of a 3D model. Vertices have a position (x, y, z), 
 * an optional color (r, g, b, a), optional texture coordinate data (u, v) 
 * and an optional normal (x, y, z). The meaning of the indices is determined 
 * by the {@link Primitive} that is supplied during rendering.
 * 
 * Vertices are added by calling addVertex(); setColor() and setTexCoord()
 * apply to the vertex that the next addVertex() call adds.
 */
public class Mesh implements Cloneable {
	// vertex buffer objects
	private int positionVbo = -1;
	private int texCoordVbo = -1;
	private int normalVbo = -1;
	
	private int colorVbo;
	
	// number of vertices or indices to draw
	private int vertexCount;	
	
	// vertex data
	private float[] positions;
	private float[] colors;
	private float[] texCoords;
	private float[] normals;
		
		// vertex data buffers
		private FloatBuffer positionBuffer;
		private FloatBuffer colorBuffer;
		private FloatBuffer texCoordBuffer;
		private FloatBuffer normalBuffer;
		
		// texture layers
	private int[] textures;	
	private int textureIndex;
		
	// index data	
	private short[] indices;
	
		// index buffer
		private ShortBuffer indexBuffer;
	
	// temporary cursor variable
	private int vertexCursor = 0;
	
	// vertex buffer object status
	private boolean dirty = true;
	
	// a mesh can be transformed (scaled, rotated, ...) during rendering
	private boolean translated = false;
	private boolean scaled = false;
	private boolean rotated = false;
	private float transX, transY, transZ;
	private float scaleX, scaleY, scaleZ;
	private float rotAngle;
	private float rotX;
	private float rotY;
	private float rotZ;
	
	/** 
	 * Rendering primitives 
	 **/
	public enum Primitive {
		Points, Lines, LineLoop, Triangles, LineStrip, TriangleStrip, TriangleFan
	};

	/**
	 * Texture filter modes.  
	 **/
	public enum Filter {
		Nearest, Linear, MipMap
	};
	
	public enum WrapMode {		
		ClampToEdge, Wrap
	};
	
	/** 
	 * The mesh drawn last; its buffers are still bound. 
	 **/
	private static Mesh lastBound;
	
	/** 
	 * The texture layer requested by the last draw. 
	 **/
	private static int lastLayer;
	
	/** 
	 * Creates a new Mesh with a given number of vertices and optionaly a color
	 * per vertex. 
	 * @param vertexCount The maximum number of vertices this Mesh can hold
	 * @param useColor If true, a color will be defined for every vertex
	 */
	public Mesh(int vertexCount, boolean useColor) {
		// This overload also passes vertexCount as maxIndices, so the draw count equals the vertex
		// capacity.
		allocate(vertexCount, useColor, false, false, false, false, vertexCount, 
				 0, false);
	}
	
	/** 
	 * Creates a new Mesh with a given number of vertices and optionaly a color, 
	 * texture coordinate, normal per vertex and supports indices.
	 * @param vertexCount The maximum number of vertices this Mesh can hold
	 * @param colors If true, a color will be defined for every vertex
	 * @param texCoords If true, a texture coord. will be defined for every vertex
	 * @param normals If true, a normal will be defined for every vertex
	 * @param shareTextures If true, texture names are generated
	 * @param useIndices If true, an index array is allocated
	 * @param maxIndices Maximum number of indices
	 * @param textures Number of texture layers
	 */
	public Mesh(int vertexCount, boolean colors, 
				boolean texCoords, boolean normals, 
				boolean shareTextures, boolean useIndices, 
				int maxIndices, int textures) {
		// The draw count is taken from maxIndices, even when useIndices is false.
		allocate(vertexCount, colors, texCoords, normals, shareTextures, 
				 useIndices, maxIndices, textures, false);
	}

	
	/**
	 * Allocates memory and vertex buffer objects for this Mesh.
	 */
	private void allocate(int vertexCount, boolean colors, 
									   boolean texCoords, boolean normals, 
									   boolean shareTextures, 
									   boolean useIndices, int maxIndices, 
									   int textures, boolean keepCopy) {	
		
		// vertex count
		this.vertexCount=maxIndices;
		
		// vertices
		this.positions = new float[vertexCount * 3];
			
			// One-element array reused to receive each generated name.
			int[] tmp = new int[1];	
			textureIndex=0;
			
			// position vertex buffer
			GLES11.glGenBuffers(1, tmp, 0);
			positionVbo=tmp[0];
			// wrap() shares the array, so later writes to positions reach the buffer without
			// wrapping again.
			positionBuffer=FloatBuffer.wrap(positions);
			
			// colors 
			if(colors) {			
				// array
				this.colors = new float[vertexCount * 4];
				
				// buffer
				GLES11.glGenBuffers(1, tmp, 0);
				colorVbo=tmp[0];
				colorBuffer=FloatBuffer.wrap(this.colors);				
			}

			// texture coordinates
			if(texCoords) {
				// array
				this.texCoords = new float[vertexCount * 2];
				
				// buffer
				GLES11.glGenBuffers(1, tmp, 0);
				texCoordVbo=tmp[0];
				texCoordBuffer=FloatBuffer.wrap(this.texCoords); 
			}

			// normals
			if(normals) {			
				this.normals = new float[vertexCount * 3];
				GLES11.glGenBuffers(1, tmp, 0);
				normalVbo=tmp[0];
				normalBuffer=FloatBuffer.wrap(this.normals);
			}	
		
		// index vector
		if(useIndices) {
			this.indices = new short[maxIndices];
			
			// index buffer
			GLES11.glGenBuffers(1, tmp, 0);
			indexBuffer=ShortBuffer.wrap(this.indices);
		}
		// Without shareTextures the textures array stays null, so loadTexture does nothing and
		// drawLayer binds no texture.
		if(shareTextures){		
				this.textures = new int[textures];
				
				for(int i=0;i<this.textures.length;i++){
					GLES10.glGenTextures(1, tmp, 0);
					this.textures[i]=tmp[0];					
				}	
			}				
	}
	
	/**
	 * Maps a primitive to its GL draw mode.
	 */
	private int toGlPrimitive(Primitive primitive) {
		// LineStrip has no case here and reaches the final return.
		switch(primitive) {
		case Points:
			return GLES10.GL_POINTS;
		case Lines:
			return GLES10.GL_LINES;
		case LineLoop:
			return GLES10.GL_LINE_LOOP;
		case Triangles:
			return GLES10.GL_TRIANGLES;
		case TriangleStrip:
			return GLES10.GL_TRIANGLE_STRIP;
		case TriangleFan:
			return GLES10.GL_TRIANGLE_FAN;
		}
		
		return GLES10.GL_LINE_STRIP;
	}
	
	private int toGlFilter(Filter filter) {
		if(filter == Filter.Linear) {
			return GLES10.GL_LINEAR;
		} else if(filter == Filter.Nearest) { 
			return GLES10.GL_NEAREST;
		} else {
			return GLES10.GL_LINEAR_MIPMAP_NEAREST;
		}
	}
	
	private int toGlWrap(WrapMode mode) {
		if(mode == WrapMode.ClampToEdge) {
			return GLES11.GL_CLAMP_TO_EDGE;
		} else {
			return GLES10.GL_REPEAT;
		}
	}	
	
	/**
	 * Uploads the vertex data to the vertex buffer objects.
	 */
	private void uploadBuffers() {
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, positionVbo);
		// Sizes are in bytes, four per float, and cover the whole capacity, not only added
		// vertices: 10 vertices give 30 floats, 120 bytes.
		GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER, positions.length * 4, positionBuffer, GLES11.GL_DYNAMIC_DRAW);
		if(colors !=null) {			
			GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, colorVbo);
			GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER, colors.length * 4, colorBuffer, GLES11.GL_DYNAMIC_DRAW);
		}
		if(normals != null) {
			GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, normalVbo);
			GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER, normals.length * 4, normalBuffer, GLES11.GL_DYNAMIC_DRAW);
		}
		if(texCoords != null) {
			GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, texCoordVbo);
			GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER, texCoords.length * 4, texCoordBuffer, GLES11.GL_DYNAMIC_DRAW);			
		}
		// Unbinding keeps later client-side pointer calls from being read as offsets into this
		// mesh's buffer.
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
		dirty=false;
	}
	
	
	public void loadTexture(Bitmap bitmap, Filter minFilter, Filter magFilter,
			WrapMode uWrap, WrapMode vWrap){
		

			// Without texture names nothing is uploaded, textureIndex stays put and the bitmap is
			// not recycled.
			if(textures==null){ 
				return;
			}
			
			// Each call fills the next layer; more calls than layers throw
			// ArrayIndexOutOfBoundsException.
			GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, textures[textureIndex]);
			GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D,GLES10.GL_TEXTURE_MIN_FILTER, toGlFilter(minFilter));
			GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D,GLES10.GL_TEXTURE_MAG_FILTER, toGlFilter(magFilter));
			GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D,GLES10.GL_TEXTURE_WRAP_S, toGlWrap(uWrap));
			GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D,GLES10.GL_TEXTURE_WRAP_T, toGlWrap(vWrap));
			
			// use identity texture matrix
			GLES10.glMatrixMode(GLES10.GL_TEXTURE);
			// The matrix mode stays GL_TEXTURE after return, so callers must select their own mode
			// again.
			GLES10.glLoadIdentity();					
						
			int level = 0;
			int height = bitmap.getHeight();
			int width = bitmap.getWidth();	
						
			// upload mipmap levels until both sides reach 1 pixel
			while((height >= 1) || (width >= 1) && level < 4) {				
				// Sides halve each pass; a 256x64 bitmap uploads nine levels, ending at 1x1 where
				// the break fires.
				GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, level, bitmap, 0);				
				if((height == 1) && (width == 1)){ 
					break;
				}
				level++;				
			
				if(height > 1){
					height /= 2;					
				}
				if(width > 1) {
					width /= 2;					
				}
				
				Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, width, height, true);				
				// The caller's bitmap is recycled once a second level is needed; a 1x1 bitmap is
				// uploaded once and left alone.
				bitmap.recycle();
				bitmap = bitmap2;	
			}
			textureIndex++;
	}
	
	public void loadTextureNoRecycle(Bitmap bitmap, Filter minFilter, Filter magFilter,
			WrapMode uWrap, WrapMode vWrap){
		

			if(textures==null||bitmap==null){ 
				return;
			}
			
			GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, textures[textureIndex]);
			GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D,GLES10.GL_TEXTURE_MIN_FILTER, toGlFilter(minFilter));
			GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D,GLES10.GL_TEXTURE_MAG_FILTER, toGlFilter(magFilter));
			GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D,GLES10.GL_TEXTURE_WRAP_S, toGlWrap(uWrap));
			GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D,GLES10.GL_TEXTURE_WRAP_T, toGlWrap(vWrap));
			
			// use identity texture matrix
			GLES10.glMatrixMode(GLES10.GL_TEXTURE);
			GLES10.glLoadIdentity();					
						
			int level = 0;
			int height = bitmap.getHeight();
			int width = bitmap.getWidth();	
						
			// upload mipmap levels until both sides reach 1 pixel
			while((height >= 1) || (width >= 1) && level < 4) {				
				GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, level, bitmap, 0);				
				if((height == 1) && (width == 1)){ 
					break;
				}
				level++;
								
				if(height > 1){
					height /= 2;
				}
				if(width > 1) {
					width /= 2;
				}
									
				// Neither the caller's bitmap nor the scaled intermediates are recycled here.
				Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, width, height, true);					
				bitmap = bitmap2;	
			}
			textureIndex++;
	}
	
	/**
	 * Defines the color of the vertex at the cursor, i.e. the one that the
	 * next addVertex() call adds.
	 * 
	 * @param r
	 * @param g
	 * @param b
	 * @param a
	 */
	public void setColor(float r, float g, float b, float a) {
		if(this.colors != null) {
			// Four floats per vertex: cursor 2 writes colors[8..11]. Call before addVertex for the
			// same vertex; past capacity this throws.
			int offset = this.vertexCursor * 4;
			this.colors[offset + 0] = r;
			this.colors[offset + 1] = g;
			this.colors[offset + 2] = b;			
			this.colors[offset + 3] = a;	
			dirty=true;
		}		
	}

	/**
	 * Defines the texture coordinates of the vertex at the cursor, i.e. the
	 * one that the next addVertex() call adds.
	 * 
	 * @param u
	 * @param v
	 */
	public void setTexCoord(float u, float v) {
		if(this.texCoords != null) {			
			// Two floats per vertex: cursor 2 writes texCoords[4] and texCoords[5].
			int offset = this.vertexCursor * 2;
			this.texCoords[offset + 0] = u;
			this.texCoords[offset + 1] = v;		
			dirty=true;
		}		
	}
		
	/** 
	 * Sets the position of the vertex at the cursor and advances the cursor.
	 * @param x The x coordinate
	 * @param y The y coordinate
	 * @param z The z coordinate	 
	 */	 
	public void addVertex(float x, float y, float z) {
		dirty = true;
		// The cursor never resets, so the call after capacity is reached throws
		// ArrayIndexOutOfBoundsException; it does not change the draw count.
		int offset = this.vertexCursor * 3;
		this.positions[offset + 0] = x;
		this.positions[offset + 1] = y;
		this.positions[offset + 2] = z;		
		this.vertexCursor++;			
	}
	
	/** 
	 * Sets the colors array. 
	 * @param colors
	 */
	public void setColors(float[] colors) {
		if(this.colors != null) {
			// Copies colors.length values from index 0 and leaves the cursor alone; an array
			// longer than the capacity throws, and so does a null one.
			for(int i = 0; i < colors.length; i++) {
				this.colors[i] = colors[i];
			}
			dirty = true;
		}
	}
	
	/** 
	 * Renders the mesh using the given primitive type.	 
	 * @param primitive
	 */
	public void draw(Primitive primitive) {
		drawLayer(primitive, 0);
	}
	
	/** 
	 * Renders the mesh using the given primitive type. If the mesh has
	 * textures, the given layer is bound.
	 * @param primitive
	 * @param layer The texture layer to use
	 */
	public void drawLayer(Primitive primitive, int layer) {
		// upload the data if dirty
		boolean wasDirty = dirty;
		// Kept before uploading because uploadBuffers clears dirty, and a fresh upload forces the
		// full rebind below.
		if(wasDirty) {
			uploadBuffers();
		}
		
		int glPrimitive = toGlPrimitive(primitive);
		
		// render
		if(this == lastBound && !wasDirty && layer == lastLayer && this.indices == null
				&& !this.translated && !this.rotated && !this.scaled) {
			// This path reuses the state left by the previous draw of this mesh with the same
			// layer; it is taken only for meshes without indices or transform.
			GLES10.glDrawArrays(glPrimitive, 0, this.vertexCount);
			return;
		}		
		
		// unbind
		GLES10.glDisableClientState(GLES10.GL_VERTEX_ARRAY);
		GLES10.glDisableClientState(GLES10.GL_COLOR_ARRAY);
		GLES10.glDisableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
		GLES10.glDisableClientState(GLES10.GL_NORMAL_ARRAY);		
		GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, 0);
		GLES10.glDisable(GLES10.GL_TEXTURE_2D);
		
		// positions
		GLES10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);		
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, this.positionVbo);		
		// With a buffer bound, the last argument is a byte offset into it, not a client pointer.
		GLES11.glVertexPointer(3, GLES10.GL_FLOAT, 0, 0);
		
		if(this.colors != null) {
			GLES10.glEnableClientState(GLES10.GL_COLOR_ARRAY);
			GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, this.colorVbo);	
			GLES11.glColorPointer(4, GLES10.GL_FLOAT, 0, 0);
        }

        // texture coordinates
        if(this.texCoords != null) {
        	GLES10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);        	
        	GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, this.texCoordVbo);        	
        	GLES11.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, 0);
                  	        		        	
        	// bind the texture layer if there are textures
        	if(this.textures != null) {
        		// A texture is bound only when the mesh has both texture coordinates and textures;
        		// layer must be below the layer count.
        		GLES10.glEnable(GLES10.GL_TEXTURE_2D);        		
        		GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, this.textures[layer]);        		
        	}
    	}

        // normals
        if(this.normals != null) {
        	GLES10.glEnableClientState(GLES10.GL_NORMAL_ARRAY);
        	GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, this.normalVbo);
        	GLES11.glNormalPointer(GLES10.GL_FLOAT, 0, 0);
        }

        // transform if necessary
        if(this.translated || this.rotated || this.scaled) {			
        	// Pushed so the transform does not build up across draws; popped below under the same
        	// condition.
        	GLES10.glPushMatrix();  
		}     
            
        // translate
        if(this.translated) {
        	GLES10.glTranslatef(this.transX, this.transY, this.transZ);
        }
        
        // rotate
        if(this.rotated){
        	// Translate, rotate, scale in this order means vertices are scaled first, then
        	// rotated, then translated.
        	GLES10.glRotatef(this.rotAngle, this.rotX, this.rotY, this.rotZ);        	
        }
        
        // scale
        if(this.scaled) {
        	GLES10.glScalef(this.scaleX, this.scaleY, this.scaleZ);
        }
        
        // render
        if(this.indices != null) {
        	// using indices
        	GLES10.glDrawElements(glPrimitive, vertexCount, GLES10.GL_UNSIGNED_SHORT, indexBuffer);
        } else {
        	// without indices
        	GLES10.glDrawArrays(glPrimitive, 0, vertexCount);
        }	
        
        if(translated || rotated || scaled) {
        	GLES10.glPopMatrix();
        }   
        
        // Static and shared by all meshes, so drawing any other mesh in between forces a full
        // rebind next time.
        lastBound=this;
        lastLayer=layer;
	}
}
