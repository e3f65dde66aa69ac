/*
 * Turns an expression tree into an input screen and back. prepareItems gathers the tree's input
 * calls depth-first. buildDisplay makes a Form with one field per input, or a single TextBox or
 * List for one input. evaluate reads the entered values into results and returns a copy of the
 * tree with each input call replaced by its value. These calls must come in this order, since
 * items, results and displayable are filled by the earlier steps. Each input call gives a type
 * code through shortArg (1), a label through evaluateSecond and an initial value through
 * evaluateThird.
 */
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class FormBuilder {
  /**
   * Input calls found in root, in traversal order; results[i] holds the value read for items[i],
   * and form item i belongs to items[i].
   */
  public ApplyNode items[];
  public Expr results[];
  public Displayable displayable;
  /**
   * The title is evaluated each time the screen is built, not here.
   */
  public final Expr title, root;

  public FormBuilder (Expr title, Expr root) {
    this.title = title;
    this.root = root;
  }

  /**
   * Input calls are added without walking their own arguments, and unsearched calls are skipped
   * whole. Other calls' arguments from index 1, and all list items, are walked in order, so items
   * follow left-to-right source order. Values of other types hold nothing to collect.
   */
  private void collectItems (Vector items, Expr e) {
    int type = e.getType ();
    ApplyNode node;

    switch (type) {
      case Expr.CALL:
        node = (ApplyNode) e;

        // entries[3]: input item, entries[10]: not searched
        if (node.function == Bindings.symbols.entries[3]) {
          items.addElement (node);
        }
        else if (node.function != Bindings.symbols.entries[10]) {
          for (int i = 1, count = node.size (); i < count; i++) {
            collectItems (items, node.argument (i));
          }
        }

        break;

      case Expr.LIST:
        ListValue list = (ListValue) e;

        for (int i = 0; i < list.items.length; i++) {
          Expr item = list.items[i];
          collectItems (items, item);
        }

        break;
    }
  }

  /**
   * Reads the shown screen into results, then builds the result tree from them; needs prepareItems
   * and buildDisplay to have run. A non-numeric entry in an Int field makes Short.parseShort throw
   * NumberFormatException out of here.
   */
  public Expr evaluate () throws LispException {
    applyDisplay (displayable);
    return rewrite (root);
  }

  /**
   * Copies only what changes: a subtree with no input call comes back as the same object, and a
   * call or list is rebuilt only when a child was replaced. Input calls are found by identity in
   * items and swapped for their result, so the tree must be the one prepareItems walked.
   */
  public Expr rewrite (Expr e) {
    int type = e.getType ();
    ApplyNode node;

    switch (type) {
      case Expr.CALL:
        node = (ApplyNode) e;

        if (node.function == Bindings.symbols.entries[3]) {
          for (int i = 0; i < items.length; i++) {
            if (node == items[i]) {
              return results[i];
            }
          }

          // collectItems and rewrite skip the same calls, so every input call met while rewriting
          // root was collected from it.
          throw new IllegalStateException ();
        }
        else if (node.function != Bindings.symbols.entries[10]) {
          boolean modify = false;
          int n = node.size ();
          Expr children[] = new Expr[n];
          // Slot 0 keeps the function; only the arguments are rewritten.
          children[0] = node.function;

          for (int i = 1; i < n; i++) {
            Expr child = node.argument (i);
            Expr rewrited = rewrite (child);
            children[i] = rewrited;

            if (rewrited != child) {
              modify = true;
            }
          }

          if (modify) {
            return Expr.makeList (children);
          }
        }

        break;

      case Expr.LIST:
        ListValue list = (ListValue) e;
        boolean modify = false;
        Expr newItems[] = new Expr[list.items.length];

        for (int i = 0; i < list.items.length; i++) {
          Expr item = list.items[i];
          Expr rewrited = rewrite (item);
          newItems[i] = rewrited;

          if (rewrited != item) {
            modify = true;
          }
        }

        if (modify) {
          return new ListValue (newItems);
        }

        break;
    }

    return e;
  }

  /**
   * Must run first: it sizes items and results to the number of input calls in root and fills
   * items; results stay null until evaluate.
   */
  public void prepareItems () {
    Vector items = new Vector (10);
    collectItems (items, root);

    int n = items.size ();
    this.items = new ApplyNode[n];
    this.results = new Expr[n];

    for (int i = 0; i < n; i++) {
      this.items[i] = (ApplyNode) items.elementAt (i);
    }
  }

  /**
   * Builds and stores the input screen. With several inputs, each gets a labelled field in a Form
   * titled by title. With one, title names a TextBox or List and the input's own label is not
   * used. At least one input is needed, since items[0] is read otherwise.
   */
  public Displayable buildDisplay () throws LispException {
    if (items.length > 1) {
      // 複数要素
      Form form = new Form (title.evaluate ().toFormattedString (0));

      for (int i = 0; i < items.length; i++) {
        ApplyNode input = items[i];
        // Type codes: 0 text, 1 integer, 2 number, 100 a choice among the items of the list that
        // the initial value must evaluate to.
        short type = input.shortArg (1);
        String name = input.evaluateSecond ().toFormattedString (0);
        Expr initValue = input.evaluateThird ();

        switch (type) {
          case 0: // Text
            // Fields accept up to 256 characters; number fields take any text, while integer
            // fields use the NUMERIC constraint.
            form.append (new TextField (name, initValue.toFormattedString (0), 256, TextField.ANY));
            break;

          case 1: // Int
            form.append (new TextField (name, initValue.toFormattedString (0), 256, TextField.NUMERIC));
            break;

          case 2: // Number
            form.append (new TextField (name, initValue.toFormattedString (0), 256, TextField.ANY));
            break;

          case 100: // Selection
            // ChoiceGroup
            ChoiceGroup group = new ChoiceGroup (name, ChoiceGroup.EXCLUSIVE);

            // 一欄表示
            Expr items[] = ((ListValue) initValue).items;

            // This local items hides the field for the rest of the case; its elements become the
            // choice labels.
            for (int j = 0; j < items.length; j++) {
              group.append (items[j].toFormattedString (0), null);
            }

            form.append (group);
            break;
        }
      }

      // Stored so evaluate can read the entered values back from the same screen.
      return displayable = form;
    }

    Displayable disp = null;

    ApplyNode input = items[0];
    short type = input.shortArg (1);
    // The single input's screen takes its title from title, not from the input's label.
    String name = title.evaluate().toFormattedString (0);
    Expr initValue = input.evaluateThird ();

    switch (type) {
      case 0: // Text
        disp = new TextBox (name, initValue.toFormattedString (0), 256, TextField.ANY);
        break;

      case 1: // Int
        disp = new TextBox (name, initValue.toFormattedString (0), 256, TextField.NUMERIC);
        break;

      case 2: // Number
        disp = new TextBox (name, initValue.toFormattedString (0), 256, TextField.ANY);
        break;

      case 100: // Selection
        // List
        List list = new List (name, List.EXCLUSIVE);

        Expr items[] = ((ListValue) initValue).items;

        for (int j = 0; j < items.length; j++) {
          list.append (items[j].toFormattedString (0), null);
        }

        disp = list;
        break;
    }

    return this.displayable = disp;
  }

  /**
   * Reads each input back by its type code, matching Form item i to items[i] because buildDisplay
   * appended them in the same order. Text becomes a QuotedText, integers a short through
   * Short.parseShort, numbers a NumberValue parsed from the text, and a choice the chosen entry's
   * text. An unselected choice or an unknown type code leaves NIL.
   */
  public void applyDisplay (Displayable disp) throws LispException {
    if (items.length > 1) {
      Form form = (Form) disp;

      for (int i = 0; i < items.length; i++) {
        ApplyNode input = items[i];
        short type = input.shortArg (1);
        Expr result = Expr.NIL;

        switch (type) {
          case 0: // Text
            result = new QuotedText (((TextField) form.get (i)).getString ());
            break;

          case 1: // Int
            result = IntValue.of (Short.parseShort (((TextField) form.get (i)).getString ()));
            break;

          case 2: // Number
            result = new NumberValue (((TextField) form.get (i)).getString ());
            break;

          case 100: // Selection
            ChoiceGroup group = (ChoiceGroup) form.get (i);

            int idx = group.getSelectedIndex ();

            // getSelectedIndex gives -1 when nothing is chosen, and NIL is kept then.
            if (idx != -1) {
              result = new QuotedText (group.getString (idx));
            }

            break;
        }

        results[i] = result;
      }

      return;
    }

    short type = items[0].shortArg (1);
    Expr result = Expr.NIL;

    switch (type) {
      case 0: // Text
        result = new QuotedText (((TextBox) disp).getString ());
        break;

      case 1: // Int
        result = IntValue.of (Short.parseShort (((TextBox) disp).getString ()));
        break;

      case 2: // Number
        result = new NumberValue (((TextBox) disp).getString ());
        break;

      case 100: // Selection
        List list = (List) disp;
        int idx = list.getSelectedIndex ();

        if (idx != -1) {
          result = new QuotedText (list.getString (idx));
        }

        break;
    }

    results[0] = result;
  }
}
