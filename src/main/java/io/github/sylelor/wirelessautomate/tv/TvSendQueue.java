package io.github.sylelor.wirelessautomate.tv;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

/**
 * Fila de envio que despacha itens dentro de um orçamento de bytes.
 */
public final class TvSendQueue<T> {

	private final ArrayDeque<T> items = new ArrayDeque<>();

	public void add(T item) {
		items.add(item);
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	public int size() {
		return items.size();
	}

	/**
	 * Tira da fila os itens que casam; diz se tirou algum.
	 */
	public boolean removeIf(Predicate<T> which) {
		boolean removed= false;
		Iterator<T> it = items.iterator();
		while (it.hasNext())
			if (which.test(it.next())) {
				it.remove();
				removed = true;
			}
		return removed;
	}

	/**
	 * Manda itens na ordem até o orçamento acabar. O primeiro sempre vai, mesmo
	 * maior que o orçamento.
	 *
	 * @param budget o orçamento em bytes;
	 * @param size    o tamanho de um item, negativo para descartá-lo;
	 * @param send    quem manda o item.
	 *
	 * @return os bytes gastos
	 */
	public int drain(int budget, ToIntFunction<T> size, Consumer<T> send) {
		int spent = 0;
		boolean first = true;
		while (!items.isEmpty()) {
			T head = items.peekFirst();
			// A dropped item does not clear first, so the next item sent still counts as first.
			int bytes = size.applyAsInt(head);
			if (bytes < 0) {
				/* tamanho negativo: o item é descartado sem ser mandado */
				items.pollFirst();
				continue;
			}
			// The first item always goes so one item bigger than the budget can't stall the queue.
			// With budget 100 and sizes 150, 20, only 150 is sent. With sizes 40, 50, 30, 90 is
			// spent and 30 waits.
			if (!first && spent + bytes > budget)break;
			items.pollFirst();
			send.accept(head);
			spent += bytes;
			first = false;
		}
		return spent;
	}
}
