/*
 * Loads tile render data, and the object sprites those tiles use, from one resource stream, and
 * frees them when a scene changes. The stream holds a header, a tile offset table, the tile
 * records, an object offset table and the object records, read strictly in that order with
 * unwanted records skipped by size. Bitsets of longs, 64 ids per word, record which objects are
 * needed. computeVisible picks ids linked from one scene but not another, and releaseUnused
 * disposes such tiles and any objects no remaining tile uses.
 */
import java.io.DataInputStream;

public abstract class SceneLoader {

    public static RenderResult[] tilePool = new RenderResult[20];

    public static Sprite[] objectPool = new Sprite[20];

    public static RenderResult[] tiles;

    public static Sprite[] objects;

    public static short groupCount = 0;

    /**
     * One row per scene index listing linked resource ids, with -1 for an empty entry;
     * computeVisible reads ids below entryCount.
     */
    public static short[][] tileLinks;

    public static short entryCount = 0;

    public static int[] activeIds;

    /**
     * 场景加载
     */
    public static final RenderResult[] loadScene(String url, int[] ids, RenderResult[] tileSlots, Sprite[] objectSlots) {

        // tileSlots and objectSlots are filled in place and tileSlots is returned; ids must be
        // ascending, since the loop walks the tiles once and only moves forward to the next
        // requested id.
        try {

            DataInputStream in = Geometry2.openStream(url);

            //设置资源标记
            long[] markers = new long[(objectSlots.length >> 0x00000006) + 1];

            //读取缓存资源信息
            short tileCount = in.readShort();
            short resourceCount = in.readShort();

            //读取资源位置索引表
            int[] tileOffsets = new int[tileCount + 1];
            // tileCount + 1 offsets make tile i's byte size offset[i+1] - offset[i], which the
            // skip below uses.
            for (int i = 0; i < tileOffsets.length; i++) {
                tileOffsets[i] = in.readInt();
            }
            Geometry2.markVisible(ids);//标记所需图块
            int lastIndex = 0;
            for (int i = 0; i < tileSlots.length; i++) {
                if (ids.length > 0 && i == ids[lastIndex]) {
                    tileSlots[i] = RenderResult.read(in);
                    lastIndex++;
                    if (lastIndex >= ids.length - 1) {
                        lastIndex = ids.length - 1;
                    }
                } else if (i < tileCount) {

                    in.skip(tileOffsets[i + 1] - tileOffsets[i]);//skip res
                }
            }
            // This table follows the tile records, so each earlier record must have been read or
            // skipped exactly.
            int[] objectOffsets = new int[resourceCount + 1];//create index table
            for (int i = 0; i < objectOffsets.length; i++) {
                objectOffsets[i] = in.readInt();//read index table
            }
            //建立所需图块资源标记
            for (int i = 0; i < tileSlots.length; i++) {
                if (tileSlots[i] != null) {
                    tileSlots[i].markUsed(markers);
                }
            }
            //读取物件资源
            for (int i = 0; i < objectSlots.length && i < objectOffsets.length - 1; i++) {
                // An object is read only when a loaded tile marked it and its slot is still empty;
                // otherwise its bytes are skipped and an object already loaded is kept.
                if ((markers[i >> 0x00000006] & (1L << (i % 64))) != 0 && objectSlots[i] == null) {
                    objectSlots[i] = Sprite.read(in);
                } else {
                    in.skip(objectOffsets[i + 1] - objectOffsets[i]);

                }
            }

            in.close();
        } catch (Exception ex) {
            // Any read error is printed and the partly filled tileSlots is still returned.
            ex.printStackTrace();
        }

        return tileSlots;

    }

    /**
     * Fills activeIds, in ascending order, with ids linked from lastIndex that curIndex does not
     * link; curIndex -1 keeps them all. With lastIndex linking {2, 5, -1} and curIndex linking
     * {5}, activeIds becomes {2}.
     */
    public static final void computeVisible(
            int lastIndex,
            int curIndex) {

        long[] ids = new long[(entryCount >> 6) + 1];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = 0;
        }

        for (int i = lastIndex,
                max = tileLinks[i].length - 1; max >= 0; max--) {
            short id;
            if ((id = tileLinks[i][max]) != -1) {
                ids[id >> 6] |= (1L << (id % 64));
            }
        }

        if (curIndex != -1) {
            for (int i = curIndex,
                    max = tileLinks[i].length - 1; max >= 0; max--) {
                short id;
                if ((id = tileLinks[i][max]) != -1
                        && (ids[id >> 6] & (1L << (id % 64))) != 0) {
                    ids[id >> 6] &= ~(1L << (id % 64));
                }
            }
        }

        int count = 0;
        for (int i = 0; i < entryCount; i++) {
            if ((ids[i >> 6] & (1L << (i % 64))) != 0) {
                count++;
            }
        }
        activeIds = new int[count];

        // The count pass above sizes the array exactly for this second pass.
        for (int i = 0, iIndex = 0; i < entryCount; i++) {
            if ((ids[i >> 6] & (1L << (i % 64))) != 0) {
                activeIds[iIndex] = i;
                iIndex++;
            }
        }

    }

    /**
     * Disposes the listed tiles, then releases each object those tiles used unless a tile left in
     * the array still uses it.
     */
    public static final void releaseUnused(
            int[] ids,
            RenderResult[] tiles,
            Sprite[] objects) {
        long[] markers = new long[(objects.length >> 0x00000006) + 1];//set marker
        for (int i = 0; i < ids.length; i++) {
            if (tiles[ids[i]] != null) {
                tiles[ids[i]].markUsed(markers);
                tiles[ids[i]].dispose();
                tiles[ids[i]] = null;
            }
        }
        // This scan runs after the listed tiles are nulled, so they cannot keep their own objects
        // alive.
        long[] markers2 = new long[(objects.length >> 0x00000006) + 1];//set marker
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i] != null) {
                tiles[i].markUsed(markers2);
            }
        }
        for (int i = 0; i < objects.length; i++) {
            if ((markers2[i >> 0x00000006] & (1L << (i % 64))) != 0) {
                markers[i >> 0x00000006] &= ~(1L << (i % 64));
            }
        }

        // Objects still marked were used only by disposed tiles; empty slots are skipped.
        for (int i = 0; i < objects.length; i++) {
            if ((markers[i >> 0x00000006] & (1L << (i % 64))) != 0
                    && objects[i] != null) {
                objects[i].release();
                objects[i] = null;
            }
        }
    }

}
