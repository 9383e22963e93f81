package com.calvotor.MikuLiveStageProducer.font;

/**
 * Steps parsed from text markup. Each line ends with TYPE_LF and the whole list with TYPE_END.
 */
enum CommandType
{
	TYPE_STRING,		//文字列
	TYPE_LF,			//改行
	TYPE_COLOR,		//色変更
	TYPE_SIZE,		//サイズ変更
	TYPE_END,		//終了
};
