package com.misatro.mitun.entity;

import java.io.Serializable;

/** 发出的红包(界面未使用其字段) */
public class SendPacket implements Serializable {
}
