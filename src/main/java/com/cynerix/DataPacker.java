/*
 * Splits a long payload into chunks of up to 192 bytes, and each chunk into encrypted 20-byte
 * frames, stored in list under consecutive integer keys from 1. The constructor walks the payload
 * and puts each chunk's checksum in cmdCrc. packCommands then turns that chunk into frames, and
 * each chunk is followed by one two-byte F1 F2 head entry. isOK holds the result for the last
 * chunk packed and stays false for null or empty input.
 */
package com.cynerix;

import java.util.HashMap;

/**
 * 打包发送长数据
 * 
 *
 */
public final class DataPacker {
	byte cmdIndex = 0; //指令索引
	byte cmdCrc; //指令CRC
	int pos = 0;
	private int packageIndex = 0;
	public int  cmdSendIndex = 0;
	public HashMap<Integer,byte[]> list;//二级封包指令列表
	
	public boolean isOK;
	
	public byte packageTotal;//每个subpackage对应结果个数
	int count = 0;
	byte[] mKey;
    
    public DataPacker(byte[] packData,byte[] key){
    	this.mKey = key;
    	list = new HashMap<Integer,byte[]>();
    	isOK = false;
    	if(packData == null || packData.length == 0){
    		return;
    	}
    	int sub_total_len = packData.length;//获取长度
    	
    	int buffPos = 0;
    	//一级封包
    	packageIndex = 1;
    	//一个字节0xF1
    	byte subCmd = (byte)0xF1;
    	
    	//二级封包，分数据
    	byte scLast = (byte)0xF2;
    	
    	//数据交互头部
    	byte[] head = new byte[]{subCmd,scLast};
    	//剩余未打包
    	byte[] leftData;
    	int left = sub_total_len;
    	while(buffPos < sub_total_len){
    		// A chunk holds at most 200-8 = 192 bytes: a 400-byte payload gives chunks of 192, 192
    		// and 16.
    		if(left<=200-8){
    			leftData = new byte[left];
    			System.arraycopy(packData, buffPos, leftData, 0, leftData.length);
    			buffPos += left;
    		}else{
    			
    			leftData = new byte[200-8];
    			System.arraycopy(packData, buffPos, leftData, 0, leftData.length);
    			buffPos += (200-8);
    			
    			left = left-(200-8);
    		}
    		cmdCrc = CommandBuilder.checksum(leftData);
    		isOK = packCommands(leftData);
    		// The head follows the chunk's frames: a 192-byte chunk starting at key 1 fills keys 1
    		// to 12, the head takes key 13, and the next chunk starts at 14.
    		list.put(packageIndex,head);
    		packageIndex+=1;
    	}

    	return;
    }

    /**
     * 初始化拆包数据
     */
    private boolean packCommands(byte[] subData){
    	
		int subLen = subData.length;
		//累计发送多少packageTotal [低4位]
		packageTotal = (byte)(((subLen+16-1)/16)&0x0f);
		LogUtil.debug("packSubData", "len="+subLen+" packageTotal="+packageTotal);
		cmdSendIndex = 1;
		cmdIndex = 1;//流水号 [高4位]
        pos = 0;
        while (pos < subLen) {
            byte[] cmd = new byte[20];
            cmd[0] = 75; //请求头
            // Byte 1 packs the 1-based frame number in the high nibble and the frame count in the
            // low one: frame 3 of 12 gives 0x3C.
            cmd[1] = (byte) (cmdIndex << 4 | packageTotal);
            cmd[2] = cmdCrc;
            cmd[3] = HexUtil.intToByte(subLen);
            // Each frame carries up to 16 payload bytes at offsets 4 to 19; the last frame of a
            // 20-byte chunk carries 4, and the bytes after them stay zero.
            int dataLen = (subLen - pos) >= 16 ? 16 : subLen - pos;
            System.arraycopy(subData, pos, cmd, 4, dataLen);
            pos += dataLen;
            //加密
            byte[] encrypted = CommandBuilder.encrypt(cmd, mKey);
            // The encrypted result is copied back from offset 4 of the 20-byte frame, so it must
            // be at most 16 bytes long to fit.
            System.arraycopy(encrypted,0,cmd,4,encrypted.length);
            //加入到发送列表中
            list.put(packageIndex,cmd);
           
            cmdIndex++;
            packageIndex++;
        }
		return true;
    }

}
