/*
 * Unit tests for FileUtil, run under Robolectric. They cover the bound of its random numbers,
 * filling, comparing and checksumming byte buffers, and creating, listing, sorting by size,
 * writing, reading and deleting files and folders. Several tests reuse the same fixed paths, such
 * as /mnt/sdcard/FileTest and test11112222.txt. Some tests delete that path first, so files left
 * over from another test do not make their create step fail.
 */
package com.landicorp.file;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * These tests use fixed /mnt/sdcard paths, so they need device storage.
 */
@RunWith(RobolectricTestRunner.class)
public class FileUtilTest extends TestCase {

    /**
     * Instance operations (makeDirs, createFile, exists, writeBytes, readBytes, fileLength, the
     * delete calls) go through this object. Buffer, listing and sorting helpers are static calls
     * on FileUtil.
     */
    FileUtil util = new FileUtil();

    @Test
    public void testRandomRange() throws Exception {
        // A hundred draws give a result of 10 many chances to appear if the bound were inclusive.
        for (int i = 0; i < 100; i++) {
            // randomInt(10) must stay within 0..9.
            int r = FileUtil.randomInt(10);
            if (r == 10) {
                assertTrue(false);
            }
        }
        // This line is reached only when none of the 100 draws returned 10.
        assertTrue(true);
    }

    @Test
    public void testCreateAndList() throws Exception {
        String root = "/mnt/sdcard/FileTest";
        int count = 10;
        // The list count below assumes root starts empty or absent. Any file left in it from an
        // earlier run would raise f.size() above 10.
        assertEquals(true, util.makeDirs(root));

        for (int i = 0; i < count; i++) {
            boolean ok = util.createFile(root + "/test" + i);
            assertTrue("mkfile " + i + " error", ok);
        }

        ArrayList<File> f = new ArrayList<File>();
        FileUtil.collectFiles(root, f);
        // collectFiles appends the files found under root to the list passed in.
        assertEquals(count, f.size());
        // collectFiles keeps listFiles' order, which no file system promises; by path they are test0..test9.
        Collections.sort(f);

        for (int i = 0; i < count; i++) {
            // Sorting by path matches test0..test9 only because each index is a single digit. With
            // 11 files, "test10" would sort before "test2".
            assertEquals(root + "/test" + i, f.get(i).getAbsolutePath());
        }

        // All ten files are still inside root here, so deleteDir must remove a non-empty folder to
        // return true.
        assertEquals(true, util.deleteDir(root));
    }

    @Test
    public void testSortFiles() throws Exception {
        String root = "/mnt/sdcard/FileTest";
        String tmp = "";
        int count = 10;
        // 清除目录
        util.deleteDir(root);
        // Clearing root first means makeDirs starts from a missing folder and no stale files
        // change the count.
        assertEquals(true, util.makeDirs(root));

        // File i gets (count - i) * 1024 bytes: test0 holds 10240 bytes and test9 holds 1024, so
        // every size is distinct and the order is fixed.
        for (int i = 0; i < count; i++) {
            tmp = root + "/test" + i;
            boolean ok = util.createFile(tmp);
            assertTrue("mkfile " + i + " error", ok);
            // 写成不同长度，以创建不同条件数据
            assertEquals(true, util.writeBytes(tmp, FileUtil.fillBytes((count - i) * 1024, FileUtil.FILL_SEQUENCE), false));
        }

        ArrayList<File> f = new ArrayList<File>();
        FileUtil.collectFiles(root, f);
        // sortBySize returns an array that is checked below as ascending by length.
        File[] sortedFile = FileUtil.sortBySize(f);
        // A Java assert is checked only when assertions are enabled.
        assert (sortedFile != null);
        assertEquals(sortedFile.length, count);

        for (int i = count - 1; i >= 0; i--) {
            // Sorted ascending, so index i holds test(9 - i): sortedFile[0] is test9, the
            // smallest.
            tmp = root + "/test" + (count - 1 - i);
            // For example, i = 0 expects test9 (1024 bytes) and i = 9 expects test0 (10240 bytes).
            assertTrue(tmp.equals(sortedFile[i].getAbsolutePath()));
        }

        assertEquals(true, util.deleteDir(root));
    }

    @Test
    public void testFillModes() throws Exception {
        // 测试的长度
        int len = 1024;
        byte[] org = FileUtil.fillBytes(len, FileUtil.FILL_ZERO);
        byte[] tmp = new byte[len];

        Arrays.fill(tmp, (byte) 0x00);
        // bytesEqual compares whole arrays. testEqualBytes shows that a length mismatch alone
        // (1024 vs 1023) makes it false.
        assertTrue(FileUtil.bytesEqual(org, tmp));

        // 测试ones
        org = FileUtil.fillBytes(len, FileUtil.FILL_ONES);
        Arrays.fill(tmp, (byte) 0xff);
        assertTrue(FileUtil.bytesEqual(org, tmp));

        // A random buffer matching all 0xff would need all 1024 bytes to be 0xff, a chance of
        // 256^-1024.
        byte[] sr = FileUtil.fillBytes(len, FileUtil.FILL_RANDOM);
        // tmp still holds all 0xff at this point.
        assertFalse(FileUtil.bytesEqual(sr, tmp));
    }

    @Test
    public void testEqualBytes() throws Exception {
        byte[] buff1 = FileUtil.fillBytes(1024, FileUtil.FILL_ONES);
        byte[] buff2 = FileUtil.fillBytes(1024, FileUtil.FILL_ONES);
        byte[] buff3 = FileUtil.fillBytes(1024, FileUtil.FILL_ZERO);
        byte[] buff4 = FileUtil.fillBytes(1023, FileUtil.FILL_ONES);

        assertTrue(FileUtil.bytesEqual(buff1, buff2));
        assertFalse(FileUtil.bytesEqual(buff1, buff3));
        assertFalse(FileUtil.bytesEqual(buff1, buff4));
    }

    @Test
    public void testXorCompare() throws Exception {
        byte[] buff1 = FileUtil.fillBytes(1024, FileUtil.FILL_ONES);
        byte[] buff2 = FileUtil.fillBytes(1024, FileUtil.FILL_ONES);

        // With false the two equal buffers compare as equal. The true case below compares against
        // inverted bytes.
        assertTrue(FileUtil.compareBytes(buff1, buff2, false));
        // Inverted 0xff bytes are zeros, so the inverted comparison fails.
        assertFalse(FileUtil.compareBytes(buff1, buff2, true));
    }

    @Test
    public void testChecksum() throws Exception {
        byte[] sr1 = FileUtil.fillBytes(1024, FileUtil.FILL_ZERO);
        // An all-zero buffer gives checksum 0.
        assertEquals(FileUtil.checksum(sr1), 0);
        byte[] sr2 = FileUtil.fillBytes(1024, FileUtil.FILL_ONES);
        // 1024 bytes of 0xff cancel in pairs to 0.
        assertEquals(FileUtil.checksum(sr2), 0);
    }

    ////// 以下是操作文件的测试

    @Test
    public void testDeleteFile() throws Exception {
        // testFileObject uses this same path through the File overloads, so each test removes the
        // file before it ends.
        String filename = "/mnt/sdcard/11221122.txt";
        // 先确保有这个文件
        assertTrue(util.createFile(filename));
        assertTrue(util.exists(filename));

        // 删除该文件
        assertTrue(util.deleteFile(filename));
        assertFalse(util.exists(filename));
    }

    @Test
    public void testFileObject() throws Exception {
        File f = new File("/mnt/sdcard/11221122.txt");

        // This test uses the File overloads of createFile, exists and deleteFile, which the
        // previous test calls with a String.
        assertTrue(util.createFile(f));
        assertTrue(util.exists(f));
        assertTrue(util.deleteFile(f));
        assertFalse(util.exists(f));
    }

    @Test
    public void testDirectory() throws Exception {
        String dir = "/mnt/sdcard/11111111111";
        // testDeleteDirectory reuses this folder path, and both tests delete it before they end.
        assertTrue(util.makeDirs(dir));
        assertTrue(util.exists(dir));

        File f = new File(dir);
        assertTrue(f.isDirectory());
        assertTrue(util.deleteDir(dir));
    }

    @Test
    public void testDeleteDirectory() throws Exception {
        String dir = "/mnt/sdcard/11111111111";
        assertTrue(util.makeDirs(dir));
        assertTrue(util.deleteDir(dir));
        assertFalse(util.exists(dir));
    }

    @Test
    public void testDeleteAndRecreate() throws Exception {
        String filename = "/mnt/sdcard/test11112222.txt";
        // The result is ignored because the file may not exist yet.
        util.deleteFile(filename);

        assertTrue(util.createFile(filename));
        assertTrue(util.exists(filename));
        assertTrue(util.deleteFile(filename));
    }

    @Test
    public void testFileRecreate() throws Exception {
        String fn = "/mnt/sdcard/test11112222.txt";
        File f = new File(fn);
        // As in testDeleteAndRecreate, this delete result is ignored because the file may be
        // absent.
        util.deleteFile(f);

        assertTrue(util.createFile(f));
        assertTrue(util.exists(f));
        // The file is created through the File overload and deleted through the String overload of
        // the same path.
        assertTrue(util.deleteFile(fn));
    }

    @Test
    public void testFileObjectDelete() throws Exception {
        File file = new File("/mnt/sdcard/test11112222.txt");
        util.deleteFile(file);

        assertTrue(util.createFile(file));
        assertTrue(util.exists(file));
        assertTrue(util.deleteFile(file));
        assertFalse(util.exists(file));
    }

    @Test
    public void testDeleteFileAgain() throws Exception {
        String filename = "/mnt/sdcard/test11112222.txt";
        util.deleteFile(filename);

        assertTrue(util.createFile(filename));
        assertTrue(util.exists(filename));
        assertTrue(util.deleteFile(filename));
        assertFalse(util.exists(filename));
    }

    @Test
    public void testWriteBytes() throws Exception {
        String filename = "/mnt/sdcard/FileTest/aabbcc.txt";
        util.deleteFile(filename);
        byte[] content = FileUtil.fillBytes(1024, FileUtil.FILL_ONES);

        assertTrue(util.createFile(filename));
        assertTrue(util.writeBytes(filename, content, false));
        // fileLength reports exactly the 1024 bytes just written to the newly created file.
        assertEquals((long) 1024, util.fileLength(filename));
        // Deleting the whole folder also removes aabbcc.txt, leaving FileTest absent for the next
        // test.
        assertTrue(util.deleteDir("/mnt/sdcard/FileTest"));
    }

    @Test
    public void testReadBytes() throws Exception {
        String filename = "/mnt/sdcard/FileTest/aabbcc.txt";
        byte[] str = FileUtil.fillBytes(1024, FileUtil.FILL_ONES);
        // writeBytes creates the file and its folder when they are missing.
        assertTrue(util.writeBytes(filename, str, false));
        assertEquals((long) 1024, util.fileLength(filename));

        byte[] buff = new byte[1024];
        // readBytes returns the number of bytes it read into buff. The full 1024 requested are
        // expected.
        assertEquals(util.readBytes(filename, buff, 1024), 1024);
        FileUtil.bytesEqual(str, buff);
        assertTrue(util.deleteDir("/mnt/sdcard/FileTest"));
    }
}
