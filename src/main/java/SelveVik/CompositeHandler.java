/*
 * Runs two consumers in order on fresh copies of the caller's binding, so each one sees the
 * columns the previous one resolved, then writes the last resolved columns back to the caller's
 * binding.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

class CompositeHandler implements ThrowingConsumer {
    private List<ThrowingConsumer> handlers = new ArrayList<ThrowingConsumer>();

    public CompositeHandler(ThrowingConsumer handler1, ThrowingConsumer handler2) {
        handlers.add(handler1);
        handlers.add(handler2);
    }

    @Override
    public void accept(SourceBinding context) throws Exception {
        if (handlers == null) return;

        SourceBinding currentContext = new SourceBinding(context.source, context.columns);
        ColumnDescriptor[] finalColumns = null;

        // 依次封装执行
        for (ThrowingConsumer handler : handlers) {
            handler.accept(currentContext);

            // 如果当前处理器设置了新的列信息，则用它作为下一个处理器的输入列信息
            if (currentContext.resolvedColumns != null) {
                // finalColumns keeps the latest non-null result: if only the first handler
                // resolves columns, those are written back; if neither does, null is written back.
                finalColumns = currentContext.resolvedColumns;
                currentContext = new SourceBinding(context.source, finalColumns);
            } else {
                // 否则继续使用当前处理器的输入列信息
                currentContext = new SourceBinding(context.source, currentContext.columns);
            }
        }

        // 将最终的列信息设置回原始上下文
        context.resolvedColumns = finalColumns;
    }
}
