/*
 * Builds a w-by-h grid mesh in native-order direct buffers, with three position floats and two
 * texture floats per vertex, and fills a fixed index list of two triangles per cell; setVertex
 * then writes single grid points in row-major order.
 */
package com.valdatia.testdrive.render;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;

class GridMesh {
	private int width, height;
	private FloatBuffer vertices, texCoords;
	private CharBuffer indices;

	public GridMesh(int w, int h)
	{
		if (w < 0 || w >= 65536) 
		{
			throw new IllegalArgumentException("w");
		}
		if (h < 0 || h >= 65536)
		{
			throw new IllegalArgumentException("h");
		}
		// Keeps every vertex index within the 16-bit chars that the index buffer stores.
		if (w * h >= 65536)
		{
			throw new IllegalArgumentException("w * h >= 65536");
		}
		
		width = w;
		height = h;
		
		// Allocate buffers
		vertices = ByteBuffer.allocateDirect(w * h * 4 * 3)
			.order(ByteOrder.nativeOrder())
			.asFloatBuffer();
		texCoords = ByteBuffer.allocateDirect(w * h * 4 * 2)
			.order(ByteOrder.nativeOrder())
			.asFloatBuffer();
	
		// Allocate indices
		indices = ByteBuffer.allocateDirect((w - 1) * (h - 1) * 6 * 2)
			.order(ByteOrder.nativeOrder())
			.asCharBuffer();
		// Each cell adds six indices; for w=2, h=2 the one cell gives 0,1,2 and 1,2,3.
		int indOffset = 0;
		for (int y = 0; y < h - 1; y++)
		{
			for (int x = 0; x < w - 1; x++)
			{
				char i0 = (char)(y * w + x + 1);
				char i1 = (char)((y + 1) * w + x);
				indices.put(indOffset++, (char)(y * w + x));
				indices.put(indOffset++, i0);
				indices.put(indOffset++, i1);
				indices.put(indOffset++, i0);
				indices.put(indOffset++, i1);
				indices.put(indOffset++, (char)((y + 1) * w + x + 1));
			}
		}
	}
	
	void setVertex(int i, int j, float x, float y, float z, float u, float v)
	{
		if (i<0 || i>=width)
		{
			throw new IllegalArgumentException("i");
		}
		if (j<0 || j>=height)
		{			
			throw new IllegalArgumentException("j");
		}
		
		// With width 2, point (1,1) is vertex 3: its position fills floats 9 to 11 and its texture
		// coordinates floats 6 and 7.
		int offsetV = (j * width + i) * 3;
		vertices.put(offsetV++, x);
		vertices.put(offsetV++, y);
		vertices.put(offsetV++, z);
		
		int offsetT = (j * width + i) * 2;
		texCoords.put(offsetT++, u);
		texCoords.put(offsetT++, v);
	}
}
