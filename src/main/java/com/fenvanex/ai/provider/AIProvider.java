package com.fenvanex.ai.provider;

import com.fenvanex.ai.model.AIRequest;
import com.fenvanex.ai.model.AIResponse;

/**
 * AI提供商接口
 * 定义所有AI提供商必须实现的方法
 */
public interface AIProvider {
    
    /**
     * 获取提供商名称
     */
    String getName();
    
    /**
     * 同步发送消息获取回复
     */
    AIResponse chat(AIRequest request);
    
    /**
     * 同步发送消息获取回复（简化版）
     */
    AIResponse chat(String systemPrompt, String userMessage);
    
    /**
     * 检查提供商是否可用
     */
    boolean isAvailable();
    
    /**
     * 获取默认的最大token数量
     */
    int getDefaultMaxTokens();
}
